package ru.syrarix.android

import android.location.Address
import android.location.Geocoder

// Without a query the coordinates are reverse-geocoded to a single address
fun geocodeLookup(query: String?, coder: Geocoder, latitude: Double, longitude: Double): List<Address> =
    if (query == null) coder.getFromLocation(latitude, longitude, 1).orEmpty()
    else coder.getFromLocationName(query.trim(), 4).orEmpty()
