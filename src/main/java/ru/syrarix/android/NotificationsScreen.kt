/*
 * Builds the notifications screen: NotificationsScreen reads the current page from model.content
 * and lays out a heading, filter chips, a selection row, cards, an empty state and a load-more
 * button in one LazyColumn. Per-page state (the opened notice, ids awaiting delete confirmation,
 * selection mode and the selected ids) is remembered per model.destination, so it is dropped when
 * a filter chip navigates elsewhere. Cards, menus and the detail sheet only report taps and
 * actions upward. Deletion always passes through the confirmation dialog before
 * model.changeNotifications runs, and other actions go straight to it.
 */
package ru.syrarix.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Notifications list with filters, selection mode, a detail sheet and
// delete confirmation.
@Composable
fun NotificationsScreen(
    model: NativeModel,
    alertStatus: DeviceAlerts.Readiness,
    notificationsAllowed: Boolean,
    onDeviceAlerts: () -> Unit,
) {
    val notification = NotificationFilter.from(model.destination)
    // The server flag manage_notifications gates the filter chips, selection mode,
    // archive/restore/delete and the long press on cards.
    val filters = model.content.optBoolean("manage_notifications")
    val counts = model.content.optJSONObject("notice_counts")
    // org.json optInt gives 0 for a missing key, so model.notificationsUnread is used only when
    // the whole notice_counts object is absent, not when it lacks "unread".
    val unread = counts?.optInt("unread") ?: model.notificationsUnread
    val rows = rows(model.content)
    val colors = MaterialTheme.colorScheme
    // Keyed on destination, so switching filter pages closes the sheet, cancels a pending delete
    // and clears the selection.
    val detail = remember(model.destination) { mutableStateOf<JSONObject?>(null) }
    // A non-empty set shows the delete confirmation dialog below; a card's Delete action fills it
    // instead of deleting at once.
    val deleteIds = remember(model.destination) { mutableStateOf(emptySet<Long>()) }
    val selectionMode = remember(model.destination) { mutableStateOf(false) }
    val selected = remember(model.destination) { mutableStateOf(emptySet<Long>()) }
    // Busy means model.working or model.loading; card clicks, menus, the sheet's Open button,
    // dialog confirm and load-more are disabled while busy.
    val interactive = !model.working && !model.loading
    fun cancelSelection() {
        selectionMode.value = false
        selected.value = emptySet()
    }
    // Flips membership, e.g. {3,5} toggled with 5 gives {3}, toggled with 7 gives {3,5,7}.
    fun toggleSelection(id: Long) {
        selected.value =
            if (selected.value.contains(id)) selected.value - id else selected.value + id
    }
    // The callback receives the ids the model reports as done and removes them from the selection,
    // e.g. selected {3,5} with done {3} keeps {5} in selection mode, while done {3,5} empties it
    // and leaves selection mode.
    fun runAction(action: NotificationAction, ids: Set<Long>) {
        model.changeNotifications(action, ids) { done ->
            selected.value = selected.value - done
            if (selected.value.isEmpty()) cancelSelection()
        }
    }
    // Back leaves selection mode first instead of leaving the screen, and only while the selection
    // toolbar is actually shown.
    BackHandler(enabled = filters && selectionMode.value) { cancelSelection() }
    // Without the manage flag the screen never treats itself as selecting, even if selectionMode
    // is still true.
    val selecting = filters && selectionMode.value
    Column(modifier = Modifier.fillMaxSize()) {
        // Selection toolbar sits above the list, outside the scrolling content.
        if (selecting) {
            Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp) {
                NotificationsRowContent(selectionMode, selected, model, notification, interactive, deleteIds, colors)()
            }
        }
        val listState = rememberCatalogScroll(model, model.destination)
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = navigationScreenPadding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The heading item is always first and is keyed so it keeps its place and state when
            // rows change.
            item(key = "heading") { NotificationsItemContent(unread, alertStatus, notificationsAllowed, onDeviceAlerts)(this) }
            if (filters) item(key = "filters") { NotificationFilters(counts, notification, model, selectionMode, selected) }
            // The "Выбрать" row is hidden while selecting and when the page has no notices.
            if (filters && !selecting && rows.isNotEmpty()) {
                item(key = "select-notices") { SelectNoticesRow(selectionMode, interactive, notification, unread, model) }
            }
            // The offline banner appears only when no counts arrived, a counter request was
            // attempted and the counters are not current.
            if (counts == null && model.countersAttempted && !model.countersCurrent) {
                item(key = "connection") { ConnectionBanner() }
            }
            // Items are keyed by notice id, so per-card state such as an open menu stays with its
            // notice when the list changes.
            items(
                rows.size,
                key = { rows[it].optLong("id") },
            ) { index ->
                val row = rows[index]
                val id = row.optLong("id")
                // Actions are passed to cards as the manage flag, so without it cards offer only
                // mark-as-read for unread notices.
                NotificationCard(
                    row,
                    filters,
                    interactive,
                    selecting,
                    selected.value.contains(id),
                    onOpen = {
                        if (selecting) toggleSelection(id) else { detail.value = row }
                    },
                    onSelect = {
                        selectionMode.value = true
                        toggleSelection(id)
                    },
                    onAction = { action ->
                        if (action == NotificationAction.Delete) {
                            // Single-card delete opens the confirmation dialog for just this id.
                            deleteIds.value = setOf(id)
                        } else {
                            runAction(action, setOf(id))
                        }
                    },
                )
            }
            // The empty state is held back while busy or when an error is set, so a failed or
            // loading page doesn't claim the list is empty.
            if (interactive && model.error.isEmpty() && rows.isEmpty()) {
                item(key = "empty") { EmptyState(colors, notification) }
            }
            // "pages" defaults to 1, so with pages 3 the button shows on page 2 and disappears on
            // page 3; without the key it shows only if model.page is below 1.
            if (model.content.optInt("pages", 1) > model.page) {
                item(key = "more") { LoadMoreButton(model, interactive) }
            }
        }
    }
    // The sheet stays up while detail holds a row; dismissing it or the sheet's own buttons set
    // detail back to null.
    val opened = detail.value
    if (opened != null) {
        AppBottomSheet(onDismissRequest = { detail.value = null }) {
            NotificationSheet(opened, colors, detail, model, interactive)
        }
    }
    val ids = deleteIds.value
    if (ids.isNotEmpty()) {
        // For one id the dialog text is that notice's title, or empty if the row isn't on the
        // current page; for several, e.g. 4 ids, it reads "Выбрано: 4".
        val name =
            if (ids.size == 1) rows.firstOrNull { ids.contains(it.optLong("id")) }?.let { text(it, "title") }
                ?: ""
            else "Выбрано: ${ids.size}"
        // Confirm clears deleteIds before running the delete with the ids captured above, so the
        // dialog closes whatever the model does next.
        AppAlertDialog(
            onDismissRequest = { deleteIds.value = emptySet() },
            title = {
                Text(
                    if (ids.size == 1) "Удалить уведомление?" else "Удалить выбранные уведомления?",
                )
            },
            text = { Text(name, maxLines = 3, overflow = TextOverflow.Ellipsis) },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteIds.value = emptySet()
                        runAction(
                            NotificationAction.Delete, ids,
                        )
                    },
                    enabled = interactive,
                ) { DeleteLabel(colors) }
            },
            dismissButton = {
                TextButton(onClick = { deleteIds.value = emptySet() }) { CancelLabel() }
            },
        )
    }
}

// Bell button for device alert delivery; the dot color shows the delivery readiness.
@Composable
internal fun NotificationDeliveryButton(
    readiness: DeviceAlerts.Readiness,
    allowed: Boolean,
    onClick: () -> Unit,
) {
    // Despite its name this holds the colour scheme.
    val strings = MaterialTheme.colorScheme
    // When device notifications aren't allowed the dot is forced to the OFF colour whatever the
    // readiness is.
    val resolved = if (allowed) readiness else DeviceAlerts.Readiness.OFF
    // A surface luminance below 0.4 counts as a dark theme and selects the lighter member of each
    // fixed colour pair.
    val dark = strings.surface.luminance() < 0.4f
    // READY gets its own fixed pair, OFF uses onSurfaceVariant, and every other readiness shares
    // the remaining fixed pair.
    val dotColor = when (resolved) {
        DeviceAlerts.Readiness.READY -> Color(if (dark) 0xFF81E1BE else 0xFF087856)
        DeviceAlerts.Readiness.OFF -> strings.onSurfaceVariant
        else -> Color(if (dark) 0xFFFFCF84 else 0xFF925100)
    }
    Surface(
        onClick = onClick,
        modifier = Modifier
            .size(46.dp)
            .semantics {
                // Screen readers hear the readiness label, or a fixed "disabled" text when
                // notifications aren't allowed, matching the dot.
                stateDescription = if (allowed) readiness.label else "Доставка событий отключена"
            },
        shape = MaterialTheme.shapes.medium,
        color = strings.surface,
        contentColor = strings.onSurface,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                painter = painterResource(R.drawable.kd_settings_bell),
                contentDescription = "Настроить доставку уведомлений",
                modifier = Modifier.size(23.dp),
            )
            // The status dot is drawn over the bell's top-end corner, inset by 7dp.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(7.dp)
                    .size(7.dp)
                    .background(dotColor, CircleShape),
            )
        }
    }
}

// Sender and date for the card's meta line, skipping blank parts.
internal fun notificationMeta(row: JSONObject): String =
    listOf(text(row, "sender"), displayDate(text(row, "created_at")))
        .filter { it.isNotBlank() }.joinToString(" · ")

// Notice card. Tap calls onOpen, a long press calls onSelect when actions
// are allowed, and the overflow menu offers the row actions.
@Composable
internal fun NotificationCard(
    notice: JSONObject,
    allowActions: Boolean,
    interactive: Boolean,
    selectionMode: Boolean,
    checked: Boolean,
    onOpen: () -> Unit,
    onSelect: () -> Unit,
    onAction: (NotificationAction) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // A notice counts as unread when read_at is blank and as archived when archived_at is not
    // blank.
    val isUnread = text(notice, "read_at").isBlank()
    val isArchived = !text(notice, "archived_at").isBlank()
    // Each card remembers its own menu state, tied to the card's item key.
    val menuOpen = remember { mutableStateOf(false) }
    // Selected semantics are added only in selection mode, so outside it cards don't announce a
    // selection state.
    val selectionSemantics = if (selectionMode) Modifier.semantics { this.selected = checked } else Modifier
    // takeIf returns null without actions, which leaves the card with no long press at all.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .combinedClickable(
                enabled = interactive,
                onClick = onOpen,
                onLongClick = onSelect.takeIf { allowActions },
                onLongClickLabel = "Выбрать уведомление",
            )
            .then(selectionSemantics),
        shape = MaterialTheme.shapes.large,
        color = when {
            // Checked outranks unread, so a selected unread notice uses the full container colour
            // and the solid primary border.
            checked -> colors.primaryContainer
            isUnread -> colors.primaryContainer.copy(alpha = .46f)
            else -> colors.surface
        },
        border = BorderStroke(
            1.dp,
            when {
                checked -> colors.primary
                isUnread -> colors.primary.copy(alpha = .30f)
                else -> colors.outlineVariant
            },
        ),
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 7.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The circular badge uses container colours for unread notices and variant colours
            // otherwise.
            Surface(
                modifier = Modifier.padding(top = 5.dp).size(34.dp),
                shape = CircleShape,
                color = if (isUnread) colors.primaryContainer else colors.surfaceVariant,
                contentColor = if (isUnread) colors.onPrimaryContainer else colors.onSurfaceVariant,
            ) {
                NotificationMark(selectionMode, checked, isUnread)
            }
            Column(
                modifier = Modifier.weight(1f).padding(start = 9.dp, top = 3.dp, bottom = 3.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text(notice, "title"),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = if (isUnread) FontWeight.Bold else FontWeight.SemiBold,
                )
                // The body is shown only when it is not blank.
                if (text(notice, "body").isNotBlank()) {
                    Text(
                        text(notice, "body"),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                    )
                }
                Text(
                    notificationMeta(notice),
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The overflow menu hides in selection mode; for an unread notice without actions it
            // still appears, holding only the read item.
            if (!selectionMode && (allowActions || isUnread)) {
                Box {
                    IconButton(onClick = { menuOpen.value = true }, enabled = interactive) {
                        MoreIcon(colors)
                    }
                    // The menu is closed by outside dismissal or by any item through
                    // NotificationMenu's choose.
                    AppDropdownMenu(menuOpen.value, { menuOpen.value = false }) {
                        NotificationMenu(isUnread, onAction, allowActions, isArchived, menuOpen, colors)
                    }
                }
            }
        }
    }
}

// Filter chips with their counts; another filter opens its own page and drops any selection.
@Composable
internal fun NotificationFilters(
    counts: JSONObject?,
    filter: NotificationFilter,
    model: NativeModel,
    selectionMode: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
) {
    // One chip per NotificationFilter entry, each showing its count from counts when that object
    // exists.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null counts object gives a null count, so labels fall back to the bare filter label; a
        // present object missing a key shows 0.
        items(NotificationFilter.entries) { option ->
            val count = counts?.optInt(option.countKey)
            // Any chip tap clears the selection, but only a different chip navigates; All uses
            // empty params and the others send notice_filter with the option key. Chips are
            // disabled only by model.working, not by loading.
            FilterChip(
                selected = option == filter,
                onClick = {
                    selectionMode.value = false
                    selected.value = emptySet()
                    if (option != filter) model.navigate(
                        Destination("notifications", params = if (option == NotificationFilter.All) "{}" else JSONObject().put("notice_filter", option.key).toString()),
                    )
                },
                enabled = !model.working,
                label = { Text(if (count != null) "${option.label} $count" else option.label) },
            )
        }
    }
}

// Row above the cards that turns on selection mode.
@Composable
internal fun SelectNoticesRow(
    selectionMode: MutableState<Boolean>,
    interactive: Boolean,
    filter: NotificationFilter,
    unread: Int,
    model: NativeModel,
) {
    // Shows the current filter's label on the left and the button that enters selection mode on
    // the right.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            filter.label,
            Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Entering selection here selects nothing yet; ids are added by tapping cards.
        TextButton(onClick = { selectionMode.value = true }, enabled = interactive && !model.working) { Text("Выбрать") }
    }
}

// Shown when the counters could not be brought up to date.
@Composable
internal fun ConnectionBanner() {
    // Uses the error container colours so it stands apart from notice cards.
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer) {
        Text("Нет связи с сервером.", Modifier.fillMaxWidth().padding(12.dp), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Delegates to CatalogLoadMore with the same model and busy flag.
 */
@Composable
internal fun LoadMoreButton(model: NativeModel, interactive: Boolean) = CatalogLoadMore(model, interactive)

// Detail sheet of one notice: title, sender and date, the full text, and the page it links to.
@Composable
internal fun NotificationSheet(
    row: JSONObject,
    colors: ColorScheme,
    detail: MutableState<JSONObject?>,
    model: NativeModel,
    interactive: Boolean,
) {
    // A null destination from the link hides the Open button.
    val target = notificationDestination(text(row, "link"))
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(text(row, "title"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(notificationMeta(row), style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant)
        if (text(row, "body").isNotBlank()) Text(text(row, "body"), style = MaterialTheme.typography.bodyMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Close only clears detail, which hides the sheet in NotificationsScreen.
            TextButton(onClick = { detail.value = null }) { Text("Закрыть") }
            // The sheet is cleared before navigating so it doesn't stay over the new destination.
            if (target != null) OutlinedButton(
                onClick = {
                    detail.value = null
                    model.navigate(target)
                },
                enabled = interactive,
            ) { Text("Открыть") }
        }
    }
}

/**
 * Shared by the delete dialog's confirm button and the card menu's delete item, in the error
 * colour.
 */
@Composable
internal fun DeleteLabel(colors: ColorScheme) {
    Text("Удалить", color = colors.error)
}

@Composable
internal fun CancelLabel() {
    Text("Отмена")
}

// Badge at the start of a card: a check mark in selection mode, otherwise the bell.
@Composable
internal fun NotificationMark(selectionMode: Boolean, checked: Boolean, unread: Boolean) {
    // The bell shows outside selection mode, and an empty or checked circle inside it.
    Box(contentAlignment = Alignment.Center) {
        Icon(
            when {
                // Only the unread bell gets a spoken description; the selection state is announced
                // through the card's selected semantics.
                selectionMode && checked -> Icons.Outlined.CheckCircle
                selectionMode -> Icons.Outlined.RadioButtonUnchecked
                else -> Icons.Outlined.Notifications
            },
            contentDescription = if (unread && !selectionMode) "Не прочитано" else null,
            modifier = Modifier.size(19.dp),
        )
    }
}

@Composable
internal fun MoreIcon(colors: ColorScheme) {
    // The menu button's icon in onSurfaceVariant, with its spoken label.
    Icon(Icons.Outlined.MoreVert, "Действия с уведомлением", tint = colors.onSurfaceVariant)
}

// Card menu: read for an unread notice, and archive or restore and delete where actions are
// allowed. Every choice closes the menu first.
@Composable
internal fun NotificationMenu(
    unread: Boolean,
    onAction: (NotificationAction) -> Unit,
    allowActions: Boolean,
    archived: Boolean,
    menuOpen: MutableState<Boolean>,
    colors: ColorScheme,
) {
    // The menu is closed before the action runs, so a Delete that opens the confirmation dialog
    // doesn't leave the menu open under it.
    fun choose(action: NotificationAction) {
        menuOpen.value = false
        onAction(action)
    }
    // Read is offered only for unread notices, independent of allowActions.
    if (unread) DropdownMenuItem(text = { Text("Отметить прочитанным") }, onClick = { choose(NotificationAction.Read) })
    if (allowActions) {
        // Archived notices offer Restore in place of Archive.
        DropdownMenuItem(
            text = { Text(if (archived) "Вернуть" else "В архив") },
            onClick = { choose(if (archived) NotificationAction.Restore else NotificationAction.Archive) },
        )
        DropdownMenuItem(text = { DeleteLabel(colors) }, onClick = { choose(NotificationAction.Delete) })
    }
}
