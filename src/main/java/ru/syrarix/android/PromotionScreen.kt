/*
 * Builds the promotion purchase screen from the JSON content of a NativeModel. Packages and
 * coupons are parsed once per content object. The user's choices are kept only as a service id, a
 * day count and a coupon id. On every composition these resolve to a plan, a coupon and an order,
 * falling back to the first valid option whenever a saved choice no longer matches. The bottom bar
 * shows the order and opens a confirmation dialog, and that dialog runs the purchase action only
 * if its snapshot still equals the current order.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Rows are skipped if their service id matches no PromotionService entry, if days is not 1, 3 or
 * 7, or if price is not positive. optInt and optLong return 0 for a missing key, so a row without
 * days or price is dropped. For example, a row with days 5, or with days 3 and price 0, is
 * skipped.
 */
private fun promotionPackages(content: JSONObject) = buildList {
    for (row in rows(content, "packages")) {
        val service = PromotionService.entries.firstOrNull { it.id == text(row, "service") } ?: continue
        val days = row.optInt("days")
        val price = row.optLong("price")
        if (days !in setOf(1, 3, 7) || price <= 0) continue
        // count, interval, reason and action are taken without checks: missing numbers become 0
        // and a missing action becomes null, and a null action later blocks payment through
        // canPay.
        add(
            PromotionPackage(
                service,
                days,
                price,
                row.optInt("count"),
                row.optInt("interval"),
                text(row, "reason"),
                row.optJSONObject("action"),
            ),
        )
    }
}

@Composable
fun PromotionScreen(model: NativeModel) {
    val content = model.content
    // Nothing is drawn unless the content's section is exactly "promote-packages".
    if (text(content, "section") != "promote-packages") return
    // Keyed on content, so packages and coupons are re-parsed only when the model hands over a
    // different content object.
    val packages = remember(content) { promotionPackages(content) }
    val coupons = remember(content) {
        buildList {
            for (offer in rows(content, "coupons")) {
                // An offer needs a prices object, a non-blank id and a non-blank quote; a blank
                // label is still accepted.
                val prices = offer.optJSONObject("prices") ?: continue
                val id = text(offer, "id")
                val quote = text(offer, "quote")
                if (id.isNotBlank() && quote.isNotBlank()) {
                    add(PromotionCoupon(id, text(offer, "label"), quote, prices))
                }
            }
        }
    }
    // Services keep the order of their first appearance in the package list, each listed once.
    val services = packages.map { it.service }.distinct()
    val listing = content.optJSONObject("listing")
    // All controls below are disabled while the model is loading or working.
    val idle = !model.loading && !model.working
    // The selections survive recreation as saved state. An empty id means no explicit choice, so
    // the first service is used and no coupon is applied.
    var selectedServiceId by rememberSaveable { mutableStateOf("") }
    var selectedDays by rememberSaveable { mutableIntStateOf(1) }
    var selectedCouponId by rememberSaveable { mutableStateOf("") }
    var confirmation by remember { mutableStateOf<PromotionOrder?>(null) }
    // If the saved id is not among the current services, the first one is shown instead. The
    // result is null only when no package passed parsing.
    val service = services.firstOrNull { it.id == selectedServiceId } ?: services.firstOrNull()
    val serviceOffers = packages
        .filter { offer -> offer.service == service }
        .sortedBy { it.days }
    // For example, with selectedDays 7 and a service offering only 1 and 3 days, the plan becomes
    // the 1-day offer, the first after sorting.
    val plan = serviceOffers.firstOrNull { it.days == selectedDays } ?: serviceOffers.firstOrNull()
    // Only coupons that quote a price for the current plan are offered.
    val availableCoupons = plan?.let { selectedPlan ->
        coupons.filter { it.priceFor(selectedPlan) != null }
    }.orEmpty()
    // There is no default coupon. If a plan change leaves the saved coupon unavailable, coupon
    // becomes null and the full price is used without touching selectedCouponId.
    val coupon = availableCoupons.firstOrNull { it.id == selectedCouponId }
    // The order price is the coupon's price for this plan if a coupon is applied, otherwise the
    // plan price.
    val order = plan?.let { PromotionOrder(it, coupon, coupon?.priceFor(it) ?: it.price) }
    val balance = content.optLong("balance")
    val rawReason = order?.plan?.reason.orEmpty()
    // The package's own reason wins; otherwise the wallet balance is checked.
    val reason = rawReason.ifBlank {
        // For example, with balance 500 and an order price of 700, the wallet message appears and
        // payment is blocked. A missing balance reads as 0, so any order then exceeds it.
        if (order != null && order.price > balance) {
            "Недостаточно KD в кошельке."
        } else {
            ""
        }
    }
    // Payment needs an idle model, a plan with an action and an empty reason.
    val canPay = idle && order?.plan?.action != null && reason.isBlank()

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the scrolling part only the height left over, so the order bar below
        // stays on screen.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ScreenHeading("Продвижение") {}
            if (plan == null) {
                Text("Сейчас продвижение недоступно", style = MaterialTheme.typography.titleMedium)
            } else {
                Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    services.forEach { option ->
                        PromotionServiceRow(option, plan.service == option, idle) {
                            // Tapping the current service does nothing. Changing service clears
                            // the coupon but keeps selectedDays, which falls back to the shortest
                            // offer if the new service lacks that duration.
                            if (option != plan.service) {
                                selectedServiceId = option.id
                                selectedCouponId = ""
                            }
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Срок продвижения", style = MaterialTheme.typography.titleSmall)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectableGroup(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        serviceOffers.forEach { option ->
                            FilterChip(
                                selected = option.days == plan.days,
                                onClick = {
                                    selectedDays = option.days
                                    if (coupon?.priceFor(option) == null) selectedCouponId = ""
                                },
                                label = { Text(option.duration) },
                                modifier = Modifier.weight(1f),
                                enabled = idle,
                            )
                        }
                    }
                }
                PromotionPackageContents(plan)
                // The sample card appears only when the content includes a listing object.
                listing?.let { PromotionListingPreview(it, plan.service) }
                Text(
                    "Если срок публикации истекает раньше, объявление продлится до конца пакета без доплаты.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The bar exists only when a plan resolved, which is also when order is non-null.
        if (order != null) {
            Surface(tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth()) {
                // The bottom padding adds LocalBottomNavigationOverlap so the button is not hidden
                // under the bottom navigation.
                Column(
                    Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp + LocalBottomNavigationOverlap.current),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        "В кошельке ${promotionPrice(balance)}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (availableCoupons.isNotEmpty()) {
                        PromotionCouponPicker(order, availableCoupons, idle) { selectedCouponId = it }
                    }
                    if (reason.isNotBlank()) {
                        Text(reason, style = MaterialTheme.typography.bodySmall)
                    }
                    // Pressing the button only stores a snapshot of the order for the dialog;
                    // nothing is bought yet.
                    Button(
                        onClick = { confirmation = order },
                        enabled = canPay,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) {
                        Text("К оплате ${order.total}")
                    }
                }
            }
        }
    }

    // confirmation uses plain remember, not saved state, so an open dialog is not restored after
    // recreation.
    confirmation?.let { pending ->
        AppAlertDialog(
            onDismissRequest = { confirmation = null },
            title = {},
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The dialog reads only from the snapshot, so it shows what was pressed even
                    // if the selection changes behind it.
                    Text("${pending.plan.service.title} · ${pending.plan.duration}")
                    PromotionPackageBenefits(pending.plan)
                    pending.coupon?.let { Text("Купон «${it.label}»") }
                    Text("К оплате ${pending.total}", fontWeight = FontWeight.SemiBold)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmation = null
                        // Only buy the order that is still the current selection.
                        if (canPay && pending == order) {
                            // The dialog was already closed above, so it goes away whether or not
                            // the purchase runs; a null purchaseAction sends nothing to the model.
                            pending.purchaseAction()?.let { model.action(it, true) }
                        }
                    },
                    enabled = canPay && pending == order,
                ) { Text("Купить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmation = null }) { Text("Отмена") }
            },
        )
    }
}

/**
 * Shows the applied coupon's label, or a prompt, on a button that opens a dropdown. The dropdown
 * starts with an item that clears the coupon, then lists each coupon with its price for the
 * order's plan. When a coupon is applied, a discount line follows below the box.
 */
@Composable
private fun PromotionCouponPicker(
    order: PromotionOrder,
    coupons: List<PromotionCoupon>,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // The menu's open state is local to the picker and is not saved.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { expanded = true },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                order.coupon?.label ?: "Применить купон",
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null)
        }
        AppDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // This item has empty text and sends an empty id, which removes the coupon and
            // restores the plan price.
            DropdownMenuItem(text = {}, onClick = { onSelect(""); expanded = false })
            coupons.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.label) },
                    trailingIcon = { item.priceFor(order.plan)?.let { Text(promotionPrice(it)) } },
                    onClick = { onSelect(item.id); expanded = false },
                )
            }
        }
    }
    // The discount is the plan price minus the order price; for example, a plan at 1000 with a
    // coupon price of 800 shows a discount of 200 KD.
    order.coupon?.let {
        Text(
            "Скидка ${promotionPrice(order.plan.price - order.price)}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Puts the benefit list under a bold heading inside a rounded, outlined card.
 */
@Composable
private fun PromotionPackageContents(plan: PromotionPackage) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Что входит в пакет",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(Modifier.padding(12.dp)) {
                PromotionPackageBenefits(plan)
            }
        }
    }
}

/**
 * The raise line appears only when bumps is positive. Every service except Bump gets the colored
 * background line, and only Vip gets the promoted-block line. For example, bumps 3 with interval
 * 24 reads "Первое сразу, затем раз в 24 ч.", while bumps 1 reads "Сразу после оплаты".
 */
@Composable
private fun PromotionPackageBenefits(plan: PromotionPackage) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        if (plan.bumps > 0) {
            PromotionBenefit("Поднятие в выдаче", plan.bumpCount)
            Text(
                if (plan.bumps == 1) "Сразу после оплаты" else "Первое сразу, затем раз в ${plan.interval} ч.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (plan.service != PromotionService.Bump) {
            PromotionBenefit("Цветной фон и рамка", plan.duration)
        }
        if (plan.service == PromotionService.Vip) {
            PromotionBenefit("В блоке продвигаемых объявлений", plan.duration)
        }
    }
}

@Composable
private fun PromotionBenefit(label: String, value: String) {
    // The label takes the remaining width, so the bold value stays aligned at the end of the row.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun PromotionServiceRow(
    service: PromotionService,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The icon tint switches with selection so it contrasts with the highlighted container.
    SelectableOptionRow(selected, enabled, onClick) {
        PromotionIcon(
            service,
            Modifier.size(22.dp),
            tint = if (selected) scheme.onPrimaryContainer else scheme.primary,
        )
        Column(Modifier.weight(1f)) {
            Text(service.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(service.subtitle, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** One option of a single-choice list as a card: highlighted when selected, its check at the end. */
@Composable
internal fun SelectableOptionRow(selected: Boolean, enabled: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = if (selected) scheme.primaryContainer else scheme.surface,
        contentColor = if (selected) scheme.onPrimaryContainer else scheme.onSurface,
        border = BorderStroke(1.dp, if (selected) scheme.primary else scheme.outlineVariant),
    ) {
        // selectable with Role.RadioButton, inside a parent selectableGroup, exposes these rows to
        // accessibility services as one single-choice group.
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(selected, enabled, Role.RadioButton, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The caller's content comes first and the check mark always comes last in the row.
            content()
            SelectionCheck(selected, enabled)
        }
    }
}

@Composable
private fun PromotionIcon(
    service: PromotionService,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current,
) {
    // The when covers all three services, so adding a service means adding an icon here before it
    // compiles.
    val icon: Painter = when (service) {
        PromotionService.Bump -> painterResource(R.drawable.ic_promotion_raise)
        PromotionService.Highlight -> rememberVectorPainter(Icons.Outlined.Edit)
        PromotionService.Vip -> painterResource(R.drawable.ic_wallet_diagonal_arrow)
    }
    Icon(icon, contentDescription, modifier, tint = tint)
}

@Composable
private fun PromotionListingPreview(listing: JSONObject, service: PromotionService) {
    val scheme = MaterialTheme.colorScheme
    val style = (
        when (service) {
            PromotionService.Bump -> ListingPromotion.None
            PromotionService.Highlight -> ListingPromotion.Highlight
            PromotionService.Vip -> ListingPromotion.Vip
        }
    ).style()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Пример в выдаче", style = MaterialTheme.typography.titleSmall)
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = scheme.surfaceVariant.copy(alpha = 0.48f),
        ) {
            Surface(
                modifier = Modifier.padding(10.dp),
                shape = RoundedCornerShape(12.dp),
                color = style.background,
                border = style.border,
                contentColor = scheme.onSurface,
            ) {
                PromotionListingCard(listing, service, style)
            }
        }
    }
}

/**
 * The amount is passed to money as its decimal string and then suffixed with " KD"; the same
 * formatting is used for the balance, coupon prices and the discount.
 */
internal fun promotionPrice(value: Long) = "${money(value.toString())} KD"

// Sample card of the listing as it would look in the results with the chosen service.
@Composable
private fun PromotionListingCard(listing: JSONObject, service: PromotionService, style: ListingPromotionStyle) {
    Column {
        ListingImage(
            listingPhoto(listing),
            Modifier.fillMaxWidth().aspectRatio(LISTING_PREVIEW_ASPECT_RATIO).clip(RoundedCornerShape(12.dp)),
            thumbnail = true,
            contentDescription = listing.text("title"),
        )
        // The style's accent sits between the photo and the text block, so the sample shows the
        // same marker the chosen service adds in the results.
        style.Accent(Modifier.fillMaxWidth())
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(service.title, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            // The price takes the style's title color, which is where the highlight shows on the
            // sample text.
            Text(listingPrice(listing), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = style.titleColor)
            Text(listing.text("title"), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            ListingMetadata(listing.text("location"), listing.text("publication_date"))
        }
    }
}
