/*
 * Builds the signed-in user's profile screen as a Compose lazy list: an identity card with
 * counters, two shortcut tiles, a search field, collapsible menu sections and a logout button.
 * ProfileScreen reads the "user" and "profile_summary" objects from model.content and turns each
 * menu entry into a ProfileLink, whose onOpen either calls model.navigate or changes local state.
 * It groups those links into ProfileSection values. The search text, the title of the expanded
 * section and the saved-search sheet flag live in rememberSaveable state. A non-blank query
 * replaces the card, shortcuts and sections with a flat, filtered list of links, and the private
 * composables below draw each piece.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Badge
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The model supplies the content JSON and navigation, and the account supplies the credential, a
 * fallback name and logout. onAppearance is called from the app-settings entry. Every link and
 * section is rebuilt on each recomposition, and only the three saveable values and the wallet
 * result carry over.
 */
@Composable
fun ProfileScreen(model: NativeModel, account: AccountModel, onAppearance: () -> Unit) {
    // Holds the raw text exactly as typed, because trimming and normalising happen later, when the
    // query is derived.
    val search = rememberSaveable { mutableStateOf("") }
    // Stores the title of the one expanded section, or null when all are collapsed. Because it
    // holds a single title rather than a flag per section, opening one section closes the section
    // that was open before.
    val chipFilter = rememberSaveable { mutableStateOf<String?>(null) }
    // The "Сохранённые поиски" link sets this flag, and the sheet's dismiss callback clears it.
    val sheetOpen = rememberSaveable { mutableStateOf(false) }
    val user = model.content.optJSONObject("user")
    // The name falls back in three steps: a non-blank user.name, then the account profile name,
    // then the literal "Профиль". A blank name from the server therefore never reaches the card.
    val name = user?.text("name")?.takeIf { it.isNotBlank() } ?: account.profile?.name ?: "Профиль"
    // A blank avatar becomes null, which makes ProfileIdentity draw the initial instead of an
    // image.
    val avatar = user?.text("avatar")?.takeIf { it.isNotBlank() }
    val summary = model.content.optJSONObject("profile_summary")
    // optInt gives 0 when the key is absent, and a missing summary also gives 0. The drafts badge
    // appears only for a positive count.
    val drafts = summary?.optInt("drafts") ?: 0
    val rating = summary?.optJSONObject("rating")
    val credential = account.credential()
    // The request is keyed on the credential and on whether the summary is missing while user is
    // present. When either key changes, the producer restarts and the previous coroutine is
    // cancelled.
    val legacyWallet by produceState<JSONObject?>(null, credential, summary == null && user != null) {
        // Clearing first stops a balance loaded under earlier keys from staying on screen while
        // the new request runs or is skipped.
        value = null
        // The wallet is only requested when the profile summary is missing.
        if (credential == null || summary != null || user == null) return@produceState
        value = try {
            NativeApi().call("wallet", token = credential)
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            null
        }
    }
    // These three links are built outside the sections because the identity card and the shortcuts
    // use them. They also head the list of search candidates.
    val editProfile = profileLink(
        model,
        "Редактировать профиль",
        Icons.Outlined.AccountCircle,
        Destination("workspace", "profile"),
        "мои личные данные имя фамилия аватар",
    )
    val ownListings = profileLink(
        model,
        "Мои объявления",
        Icons.AutoMirrored.Outlined.List,
        Destination("own-listings"),
        "публикации продать",
    )
    val wallet = profileLink(
        model,
        "Кошелёк KD",
        ImageVector.vectorResource(R.drawable.ic_profile_wallet),
        Destination("wallet"),
        "баланс деньги оплата пополнение операции",
    )
    val following = profileLink(
        model,
        "Подписки",
        ImageVector.vectorResource(R.drawable.ic_profile_followers),
        Destination("workspace", "connections", params = """{"kind":"following"}"""),
    )
    // This link reuses the icon already resolved for following and differs only in the kind
    // payload.
    val followers = profileLink(
        model,
        "Подписчики",
        following.icon,
        Destination("workspace", "connections", params = """{"kind":"followers"}"""),
    )
    // optLong gives 0 for a missing id, and the filter turns that, or any non-positive id, into
    // null. A null id drops the reviews link and makes the rating metric non-clickable.
    val sellerId = user?.optLong("id")?.takeIf { it > 0 }
    val myReviews = sellerId?.let {
        profileLink(
            model,
            "Отзывы обо мне",
            ImageVector.vectorResource(R.drawable.ic_profile_review),
            Destination("seller.profile", id = it, params = """{"tab":"reviews"}"""),
            "рейтинг оценка",
        )
    }
    // Icons used in more than one place are resolved once here.
    val adSettingsIcon = ImageVector.vectorResource(R.drawable.ic_profile_ad_settings)
    val dealIcon = ImageVector.vectorResource(R.drawable.ic_profile_deal)
    val helpIcon = ImageVector.vectorResource(R.drawable.kd_settings_help)
    val giftIcon = ImageVector.vectorResource(R.drawable.ic_gift)
    // The order of this list is the on-screen order of the headings, and the same links are
    // searched. The drafts count goes both onto the drafts link and onto its section, for the
    // collapsed badge. The saved-searches entry opens the sheet instead of navigating.
    // listOfNotNull drops myReviews when there is no seller id. The app-settings entry calls
    // onAppearance.
    val sections = listOf(
        ProfileSection(
            "Объявления",
            "Черновики и настройки",
            adSettingsIcon,
            listOf(
                profileLink(
                    model,
                    "Черновики",
                    Icons.Outlined.Edit,
                    Destination("workspace", "drafts"),
                    "черновик",
                ).copy(count = drafts),
                profileLink(
                    model,
                    "Настройки объявлений",
                    adSettingsIcon,
                    Destination("workspace", "publication-settings"),
                    "автопродление",
                ),
            ),
            drafts,
        ),
        ProfileSection(
            "Сохранённое",
            "Избранное, поиски и история",
            Icons.Outlined.FavoriteBorder,
            listOf(
                profileLink(model, "Избранное", Icons.Outlined.FavoriteBorder, Destination("favorites")),
                ProfileLink(
                    "Сохранённые поиски",
                    ImageVector.vectorResource(R.drawable.ic_saved_search),
                    "сохраненный поиск фильтры",
                ) { sheetOpen.value = true },
                profileLink(
                    model,
                    "Просмотренные",
                    ImageVector.vectorResource(R.drawable.ic_profile_history),
                    Destination("workspace", "viewed"),
                    "история просмотров",
                ),
            ),
        ),
        ProfileSection(
            "Бонусы и VIN",
            "Отчёты, купоны и награды",
            giftIcon,
            listOf(
                profileLink(
                    model,
                    "Мои VIN-отчёты",
                    ImageVector.vectorResource(R.drawable.ic_profile_vin),
                    Destination("vin.library"),
                    "мои отчеты вин проверка автомобиля",
                ),
                profileLink(
                    model,
                    "Купоны",
                    ImageVector.vectorResource(R.drawable.ic_profile_ticket),
                    Destination("workspace", "coupons"),
                    "купон скидка промокод",
                ),
                profileLink(
                    model,
                    "Мои достижения",
                    ImageVector.vectorResource(R.drawable.ic_profile_trophy),
                    Destination("workspace", "achievements"),
                    "награды медали",
                ),
                profileLink(
                    model,
                    "Колесо фортуны",
                    Icons.Outlined.Refresh,
                    Destination("workspace", "fortune"),
                    "бонус дня",
                ),
                profileLink(
                    model,
                    "Данные для подарков",
                    giftIcon,
                    Destination("workspace", "gifts"),
                    "день рождения",
                ),
            ),
        ),
        ProfileSection(
            "Активность",
            "Сделки, записи и отзывы",
            dealIcon,
            listOfNotNull(
                profileLink(model, "Мои сделки", dealIcon, Destination("workspace", "deals")),
                profileLink(
                    model,
                    "Записи на услуги",
                    Icons.Outlined.DateRange,
                    Destination("workspace", "bookings"),
                    "бронирование",
                ),
                myReviews,
                following.copy(title = "Подписки и подписчики"),
            ),
        ),
        ProfileSection(
            "Настройки",
            "Приватность и защита",
            Icons.Outlined.Settings,
            listOf(
                ProfileLink(
                    "Настройки приложения",
                    Icons.Outlined.Settings,
                    "оформление обновления светлая тёмная системная тема медиа звук",
                    onOpen = onAppearance,
                ),
                profileLink(
                    model,
                    "Настройки уведомлений",
                    Icons.Outlined.Notifications,
                    Destination("workspace", "settings"),
                    "уведомления письма push",
                ),
                profileLink(model, "Телефон и подтверждение", Icons.Outlined.Phone, Destination("workspace", "phone"), "номер"),
                profileLink(model, "Приватность", ImageVector.vectorResource(R.drawable.ic_profile_privacy), Destination("workspace", "consents"), "конфиденциальность"),
                profileLink(model, "Устройства и безопасность", ImageVector.vectorResource(R.drawable.ic_profile_shield), Destination("workspace", "security"), "пароль вход сеансы"),
            ),
        ),
        ProfileSection(
            "Поддержка",
            "Обращения и правила площадки",
            helpIcon,
            listOf(
                profileLink(model, "Мои обращения", Icons.Outlined.Email, Destination("workspace", "cases"), "жалобы апелляции поддержка"),
                profileLink(
                    model,
                    "Правила площадки",
                    ImageVector.vectorResource(R.drawable.kd_chat_document),
                    Destination("workspace", "terms"),
                    "правовая информация",
                ),
            ),
        ),
    )

    // Because of the trim, a query made only of spaces counts as empty and keeps the normal
    // layout.
    val queryText = search.value.trim()
    // For example, "  Кошелёк " trims to "Кошелёк" and normalises to "кошелек".
    val query = queryText.profileSearchText()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = navigationScreenPadding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The identity card and the shortcuts exist only while no query is typed.
        if (query.isEmpty()) {
            item(key = "profile") {
                ProfileIdentity(
                    name = name,
                    avatar = avatar,
                    onEdit = editProfile.onOpen,
                ) {
                    // The first argument is drawn as the bold figure and the second as the caption
                    // beneath it. A counter missing from user reads as 0 through optInt.
                    ProfileMetric(
                        (user?.optInt("followers") ?: 0).toString(),
                        "Подписчики",
                        Modifier.weight(1f),
                        onClick = followers.onOpen,
                    )
                    ProfileMetric(
                        (user?.optInt("following") ?: 0).toString(),
                        "Подписки",
                        Modifier.weight(1f),
                        onClick = following.onOpen,
                    )
                    ProfileMetric(
                        (user?.optInt("listings") ?: 0).toString(),
                        "Активные",
                        Modifier.weight(1f),
                        onClick = null,
                    )
                    // The score text is shown as given. A missing rating object or a blank score
                    // shows "0.0", and tapping opens reviews only when a positive seller id
                    // exists.
                    ProfileMetric(
                        rating?.optString("score")?.takeIf { it.isNotBlank() } ?: "0.0",
                        "оценка",
                        Modifier.weight(1f),
                        onClick = myReviews?.onOpen,
                        rated = true,
                    )
                }
            }
            item(key = "shortcuts") {
                // The balance comes from the profile summary, or from the wallet when the summary
                // is missing. Its text is split at its first space into a figure and a unit, so
                // "500 KD" shows "500" over "KD". Text with no space keeps the "данных нет" unit,
                // and no balance shows "—" as the figure.
                val balance = (summary ?: legacyWallet)?.profileBalanceText()?.split(" ", limit = 2)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ProfileShortcut(
                        ownListings,
                        Modifier.weight(1f),
                        value = (user?.optInt("listings") ?: 0).toString(),
                        unit = "активных",
                    )
                    ProfileShortcut(
                        wallet,
                        Modifier.weight(1f),
                        value = balance?.firstOrNull() ?: "—",
                        unit = balance?.getOrNull(1) ?: "данных нет",
                        emphasized = true,
                    )
                }
            }
        }
        // The search field is the only item present in both modes. Its stable key keeps it the
        // same list item while the items around it appear or disappear.
        item(key = "search") {
            OutlinedTextField(
                search.value,
                { search.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("Поиск по разделам") },
                leadingIcon = { Icon(Icons.Outlined.Search, null, Modifier.size(20.dp)) },
                singleLine = true,
            )
        }
        if (query.isEmpty()) {
            item(key = "sections") {
                Column {
                    sections.forEach { section ->
                        val expanded = chipFilter.value == section.title
                        ProfileSectionHeading(section, expanded) {
                            // Tapping the open section sets null and collapses everything. Tapping
                            // any other section makes it the only one open.
                            chipFilter.value = if (expanded) null else section.title
                        }
                        // The links of a collapsed section are not composed at all.
                        if (expanded) section.links.forEach { ProfileMenuLink(it) }
                    }
                }
            }
            item(key = "logout") {
                // The button calls account::logout directly, with no confirmation step in this
                // composable.
                CompactOutlinedButton("Выйти из аккаунта", onClick = account::logout, modifier = Modifier.fillMaxWidth())
            }
        } else {
            // The query was trimmed, so splitting on runs of whitespace gives no empty term. A
            // link matches when every term occurs as a substring of its normalised title plus
            // keywords, in any order. For example, "настр увед" matches "Настройки уведомлений"
            // but not "Настройки приложения".
            val terms = query.split(Regex("\\s+"))
            // Candidates are checked, and results kept, in this order: the three top links first,
            // then the links of each section in section order.
            val directResults = (listOf(editProfile, ownListings, wallet) + sections.flatMap { it.links })
                .filter { link ->
                    val text = "${link.title} ${link.keywords}".profileSearchText()
                    terms.all(text::contains)
                }
            item(key = "results") {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // This message replaces the list only when no candidate matched every term.
                    if (directResults.isEmpty()) ProfileCaption("Ничего не нашли. Попробуйте «объявления», «кошелёк» или «настройки».")
                    else directResults.forEach { ProfileMenuLink(it, emphasized = true) }
                }
            }
        }
    }
    // The sheet is composed outside the list, so it does not depend on the scroll position. Its
    // dismiss callback clears the flag that the saved-searches link set.
    if (sheetOpen.value) SavedSearchSheet(model) { sheetOpen.value = false }
}

/**
 * Lowercasing comes first, so both "Ё" and "ё" end up as "е". The query and every candidate pass
 * through this, which makes "кошелёк" and "кошелек" match the same entries.
 */
private fun String.profileSearchText(): String = lowercase().replace('ё', 'е')

/**
 * Wraps the destination in an onOpen lambda that calls model.navigate only when tapped. Keywords
 * default to empty, so such links match on their title words alone.
 */
private fun profileLink(
    model: NativeModel,
    title: String,
    icon: ImageVector,
    destination: Destination,
    keywords: String = "",
): ProfileLink = ProfileLink(title, icon, keywords) { model.navigate(destination) }

/**
 * Draws a card with the avatar, the name, a row of metrics supplied by the caller, and an edit
 * button. The metrics arrive as a RowScope lambda so callers can use weight to share the width.
 */
@Composable
internal fun ProfileIdentity(
    name: String,
    avatar: String?,
    onEdit: () -> Unit,
    metrics: @Composable RowScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = colors.surface,
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        // The background fades from the surface colour, blended 65% towards primaryContainer at
        // the top, down to plain surface.
        Column(
            Modifier.background(Brush.verticalGradient(listOf(lerp(colors.surface, colors.primaryContainer, 0.65f), colors.surface)))
                .padding(horizontal = 10.dp, vertical = 13.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The initial is the first character, uppercased; an empty name gives an empty string.
            val initials = name.take(1).uppercase()
            // The 3dp padding inside the 1dp primary ring leaves a gap between the ring and the
            // picture.
            Box(
                Modifier.size(64.dp).border(1.dp, colors.primary, CircleShape).padding(3.dp),
            ) {
                val avatarModifier = Modifier.fillMaxSize().clip(CircleShape)
                // A null avatar draws the initial on primaryContainer. Otherwise both the image
                // address and the initial go to ListingImage.
                if (avatar != null) ListingImage(avatar, avatarModifier, placeholderText = initials)
                else Box(avatarModifier.background(colors.primaryContainer), contentAlignment = Alignment.Center) {
                    Text(initials, color = colors.onPrimaryContainer, style = MaterialTheme.typography.titleLarge)
                }
            }
            Text(
                name,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(top = 6.dp),
            )
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) { metrics() }
            // ProfileScreen wires onEdit to the edit-profile navigation.
            FilledTonalButton(
                onClick = onEdit,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) { EditProfileLabel() }
        }
    }
}

@Composable
internal fun ProfileMetric(
    title: String,
    value: String,
    modifier: Modifier,
    onClick: (() -> Unit)?,
    rated: Boolean = false,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Clipping comes before clickable so the press indication stays inside the small shape.
    // Without onClick, the metric is plain text with no button role.
    val clickable = if (onClick != null) Modifier
        .clip(MaterialTheme.shapes.small)
        .clickable(role = Role.Button, onClick = onClick) else Modifier
    // The 48dp minimum height applies on top of the caller's weight. Padding comes after the click
    // modifier, so the padded area is part of the touch target.
    Column(
        modifier
            .then(clickable)
            .heightIn(min = 48.dp)
            .padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            if (rated) {
                // Lighter star on dark surfaces, darker star on light ones.
                val star = if (colorScheme.surface.luminance() < .5f) Color(0xFFFFC06D) else Color(0xFF9A5C08)
                Icon(
                    Icons.Outlined.Star,
                    contentDescription = "Оценка",
                    modifier = Modifier.size(15.dp),
                    tint = star,
                )
            }
            // The title sits in bold beside the optional star, and the value is drawn as the
            // caption below it.
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Text(value, color = colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun ProfileShortcut(
    link: ProfileLink,
    modifier: Modifier,
    value: String,
    unit: String,
    emphasized: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // Emphasized shortcuts switch to primaryContainer colours and drop the border. The whole
    // surface opens the link.
    Surface(
        onClick = link.onOpen,
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = if (emphasized) colors.primaryContainer else colors.surface,
        contentColor = if (emphasized) colors.onPrimaryContainer else colors.onSurface,
        border = if (emphasized) null else BorderStroke(1.dp, colors.outlineVariant),
    ) {
        Column(
            Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // This tint colours the arrow, the value text, and the main icon when the tile is
            // emphasized. Otherwise the main icon uses primary.
            val tint = if (emphasized) colors.onPrimaryContainer else colors.onSurfaceVariant
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Icon(link.icon, null, Modifier.size(21.dp), if (emphasized) tint else colors.primary)
                Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(17.dp), tint)
            }
            // weight(1f) lets the title take the column's spare height, which keeps the value row
            // at the bottom.
            Text(
                link.title,
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // FlowRow lets the value and unit wrap onto a second line in a narrow tile.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                ProfileShortcutValue(value, unit, tint)
            }
        }
    }
}

@Composable
internal fun ProfileSectionHeading(
    section: ProfileSection,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // The row reports its expanded state and an action label to accessibility services, and the
    // whole padded row is the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .semantics {
                stateDescription = if (expanded) "Развёрнуто" else "Свёрнуто"
            }
            .clickable(
                role = Role.Button,
                onClickLabel = if (expanded) "Свернуть" else "Развернуть",
                onClick = onToggle,
            )
            .heightIn(min = 60.dp)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tile switches to primaryContainer while its section is open.
        Box(
            Modifier.size(34.dp).clip(MaterialTheme.shapes.small)
                .background(if (expanded) colorScheme.primaryContainer else colorScheme.secondaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                section.icon,
                null,
                Modifier.size(19.dp),
                if (expanded) colorScheme.onPrimaryContainer else colorScheme.onSecondaryContainer,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(section.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(
                section.summary,
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The badge shows only while the section is collapsed, because once it is expanded the
        // drafts link carries its own count.
        if (!expanded && section.count > 0) DraftCount(section.count)
        Icon(
            if (expanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
            null,
            Modifier.size(20.dp),
            colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun ProfileMenuLink(link: ProfileLink, emphasized: Boolean = false) {
    val colorScheme = MaterialTheme.colorScheme
    // Emphasized rows, used for search results, are indented 24dp instead of 14dp.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = link.onOpen)
            .heightIn(min = 48.dp)
            .padding(start = if (emphasized) 24.dp else 14.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(link.icon, null, Modifier.size(20.dp), colorScheme.primary)
        Text(link.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // Only links with a positive count show a badge; in ProfileScreen that is just the drafts
        // link.
        if (link.count > 0) DraftCount(link.count)
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp), colorScheme.onSurfaceVariant)
    }
}

/**
 * The badge always announces its number as drafts, because drafts are the only count ProfileScreen
 * passes to it.
 */
@Composable
private fun DraftCount(count: Int) {
    val colorScheme = MaterialTheme.colorScheme
    Badge(
        Modifier.semantics {
            stateDescription = "Черновиков: $count"
        },
        containerColor = colorScheme.primaryContainer,
        contentColor = colorScheme.onPrimaryContainer,
    ) {
        Text(count.toString(), Modifier.padding(horizontal = 4.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The profile tab: the profile hub, whose app-settings entry opens the settings home page.
 */
@Composable
internal fun ProfileTabContent(model: NativeModel, account: AccountModel, settingsPage: MutableState<AppSettingsPage?>) {
    NativeAppProfileContent(model, account, settingsPage)()
}

/**
 * The wallet balance as "<amount> KD", or null when the wallet answer has none.
 */
private fun JSONObject.profileBalanceText(): String? =
    text("balance").takeIf { it.isNotBlank() }?.let { "${money(it)} KD" }

@Composable
private fun CompactOutlinedButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(onClick, modifier, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun RowScope.EditProfileLabel() {
    Icon(Icons.Outlined.Edit, null, Modifier.size(16.dp))
    Text("Редактировать профиль", Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelLarge)
}
