/*
 * Builds the storefront management screen as a scaffold with a scrollable tab row, where the
 * selected index decides which of five tab composables is shown. Each tab collects its own view
 * model's state flow and draws a loading, error, no-shop or form layout from it. User input leaves
 * only through view-model callbacks, so the composables keep no form data except the tab index and
 * each picker's open flag. Only the settings tab gets the scaffold's snackbar host, which it uses
 * to confirm link copies, and it also opens the system photo picker for logo and banner images.
 * Shared helpers at the end give every tab the same field, button, switch, picker and message
 * layouts.
 */
package com.example.onetappos.ui.shop

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.BuildConfig
import com.example.onetappos.data.model.CustomDomainStatus
import com.example.onetappos.data.model.DeliveryFeeMode
import com.example.onetappos.data.model.ShopDto
import com.example.onetappos.ui.common.DeleteIconButton
import com.example.onetappos.ui.common.format
import kotlinx.coroutines.launch

/**
 * Titles in tab order, and each index must match a branch of the when in ShopRoute. For example,
 * index 3 is "Promo codes" and shows ShopPromoCodesTab, so reordering only this list would put the
 * wrong content under a title.
 */
private val SHOP_TABS = listOf("Settings", "Delivery", "Featured", "Promo codes", "Domain")

/** The storefront, one tab per view model; each tab's view model loads on its first visit. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShopRoute(onBack: () -> Unit) {
    // rememberSaveable keeps the chosen tab across configuration changes and process recreation,
    // and the starting value 0 opens Settings.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Hoisted here so the scaffold's SnackbarHost and the settings tab share one instance.
    val snackbarHostState = remember { SnackbarHostState() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Storefront") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            PrimaryScrollableTabRow(selectedTabIndex = tab) {
                // Tapping a tab only changes the saved index, and the when below picks the content
                // from it.
                SHOP_TABS.forEachIndexed { i, title -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) }) }
            }
            // weight(1f) gives the tab body all the height left under the tab row, so the
            // fillMaxSize layouts inside each tab fill the rest of the screen.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Only the selected tab is in composition, and switching tabs removes the old one.
                // When a tab comes back, viewModel() returns the same instance for the same owner,
                // which is why loading happens only on the first visit.
                when (tab) {
                    0 -> ShopSettingsTab(snackbarHostState)
                    1 -> ShopDeliveryTab()
                    2 -> ShopFeaturedTab()
                    // Index 4, and any index above it, falls to the else branch and shows the
                    // Domain tab.
                    3 -> ShopPromoCodesTab()
                    else -> ShopDomainTab()
                }
            }
        }
    }
}

/**
 * Trailing slashes are trimmed from the base address before exactly one slash is added, so a base
 * ending in "/" plus the slug "shop" gives the base followed by a single "/shop", never "//shop".
 */
private fun storefrontLink(slug: String) = BuildConfig.STOREFRONT_BASE_URL.trimEnd('/') + "/" + slug

/** The custom domain while it is active, else the slug under the storefront address. */
private fun shopUrl(shop: ShopDto): String =
    if (shop.customDomainStatus == CustomDomainStatus.ACTIVE && shop.customDomain != null) "https://${shop.customDomain}"
    else storefrontLink(shop.slug)

/**
 * Shows the create form while there is no shop yet and the full edit form once one exists. Every
 * field change goes straight to the view model, and the form redraws from the state it emits.
 */
@Composable
private fun ShopSettingsTab(
    snackbarHostState: SnackbarHostState,
    viewModel: ShopSettingsViewModel = viewModel(factory = ShopSettingsViewModel.Factory),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when the screen returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    // The scope is tied to this composition, so a pending copy-and-snackbar coroutine is cancelled
    // if the tab leaves the screen.
    val scope = rememberCoroutineScope()
    // Launchers must be registered during composition, before any click can launch them. The
    // callback receives null when the user backs out of the picker, and in that case nothing
    // happens.
    val logoPicker = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        uri?.let { pickShopLogo(context, it, viewModel::onLogoSelected) }
    }
    // A second launcher, so a returned image is routed to the banner handler and not the logo
    // handler.
    val bannerPicker = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        uri?.let { pickShopBanner(context, it, viewModel::onBannerSelected) }
    }
    // Limits the system photo picker to images, with no videos, and both launchers share this
    // request.
    val imageOnly = PickVisualMediaRequest(PickVisualMedia.ImageOnly)
    // Binding the state to s lets each branch smart-cast it, which the delegated property itself
    // does not allow.
    when (val s = state) {
        is ShopSettingsUiState.Loading -> LoadingBox()
        is ShopSettingsUiState.Error -> MessageBox(s.message, viewModel::retry)
        is ShopSettingsUiState.CreateShop -> FormColumn {
            Text("Set up your online shop", style = MaterialTheme.typography.titleMedium)
            Field("Shop name", s.name, viewModel::onCreateNameChange)
            Field("Link name", s.slug, viewModel::onCreateSlugChange)
            // The link preview is rebuilt from s.slug on every keystroke in the link-name field.
            Text(storefrontLink(s.slug), style = MaterialTheme.typography.bodySmall)
            // With no locations, the picker is replaced by a hint, so no location can be chosen
            // and the user is pointed to creating one.
            if (s.locations.isEmpty()) {
                Text("Create a STORE stock location first", style = MaterialTheme.typography.bodyMedium)
            } else {
                Picker("Stock location", s.locations.map { it.id to it.name }, s.stockLocationId, viewModel::onCreateLocationSelected)
            }
            ErrorText(s.errorMessage)
            // BusyButton disables itself while isSaving is set, so a second tap cannot send a
            // duplicate create.
            BusyButton("Create shop", s.isSaving, onClick = viewModel::createShop)
        }
        is ShopSettingsUiState.EditShop -> FormColumn {
            // The row is locked and shows a spinner while isTogglingOnline is set. toggleOnline
            // takes no argument, so the Boolean the row reports is ignored.
            SwitchRow("Shop is online", s.shop.isOnline, s.isTogglingOnline) { viewModel.toggleOnline() }
            Text(shopUrl(s.shop), style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = {
                scope.launch {
                    // The URL is rebuilt from the shop at click time, and the snackbar appears
                    // only after copyShopLink returns inside the same coroutine.
                    copyShopLink(clipboard, shopUrl(s.shop))
                    snackbarHostState.showSnackbar("Link copied")
                }
            }) { Text("Copy link") }
            // Tapping opens the image picker. While the upload flag is set, the row shows a
            // spinner in place of its button.
            ImageRow("Logo", s.logoUrl, s.isUploadingLogo) { logoPicker.launch(imageOnly) }
            ImageRow("Banner", s.bannerUrl, s.isUploadingBanner) { bannerPicker.launch(imageOnly) }
            Field("Name", s.name, viewModel::onNameChange)
            Field("Link name", s.slug, viewModel::onSlugChange)
            Field("Description", s.description, viewModel::onDescriptionChange, singleLine = false)
            Field("Announcement", s.announcementMessage, viewModel::onAnnouncementChange)
            Field("About", s.aboutMarkdown, viewModel::onAboutChange, singleLine = false)
            Field("Phone", s.phone, viewModel::onPhoneChange, KeyboardType.Phone)
            Field("Email", s.email, viewModel::onEmailChange, KeyboardType.Email)
            Field("Primary colour", s.primaryColor, viewModel::onPrimaryColorChange)
            Field("Secondary colour", s.secondaryColor, viewModel::onSecondaryColorChange)
            Field("Accent colour", s.accentColor, viewModel::onAccentColorChange)
            // A "None" option with an empty id is placed first, ahead of the products. If
            // heroProductId matches no option, the button reads "Choose".
            Picker("Hero product", listOf("" to "None") + s.products.map { it.id to it.name }, s.heroProductId, viewModel::onHeroProductChange)
            // Unlike the create form, this picker is shown even when the location list is empty,
            // and then its menu has no items.
            Picker("Stock location", s.locations.map { it.id to it.name }, s.stockLocationId, viewModel::onStockLocationChange)
            SwitchRow("Cash on delivery", s.acceptsCashOnDelivery, onChange = viewModel::onAcceptsCashChange)
            SwitchRow("Mobile money", s.acceptsMobileMoney, onChange = viewModel::onAcceptsMobileMoneyChange)
            ErrorText(s.errorMessage)
            BusyButton("Save", s.isSaving, onClick = viewModel::save)
        }
    }
}

/**
 * Edits how the delivery fee is charged: mode chips decide which amount inputs appear, and every
 * amount is held and passed as raw text.
 */
@Composable
private fun ShopDeliveryTab(viewModel: ShopDeliveryViewModel = viewModel(factory = ShopDeliveryViewModel.Factory)) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    when (val s = state) {
        is ShopDeliveryUiState.Loading -> LoadingBox()
        is ShopDeliveryUiState.Error -> MessageBox(s.message, viewModel::retry)
        is ShopDeliveryUiState.NoShop -> MessageBox(s.message, viewModel::retry)
        is ShopDeliveryUiState.Content -> FormColumn {
            Text("Delivery fee", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per enum entry, in declaration order. The exhaustive when below forces
                // a label to be written here for any new entry.
                DeliveryFeeMode.entries.forEach { mode ->
                    val label = when (mode) {
                        DeliveryFeeMode.DISABLED -> "No fee"
                        DeliveryFeeMode.FIXED -> "Fixed"
                        DeliveryFeeMode.BY_DISTRICT -> "By district"
                    }
                    FilterChip(selected = s.mode == mode, onClick = { viewModel.onModeChange(mode) }, label = { Text(label) })
                }
            }
            // Only the current mode's inputs are composed, so the fields for other modes leave the
            // form when the chip changes.
            when (s.mode) {
                DeliveryFeeMode.FIXED -> Field("Fixed fee", s.fixedFeeText, viewModel::onFixedFeeChange, KeyboardType.Number)
                DeliveryFeeMode.BY_DISTRICT -> {
                    // key(row.key) ties each row's composition to its stable key and not to its
                    // position. Removing the second of three rows therefore does not hand its
                    // field state to the row that moves up.
                    s.rows.forEach { row ->
                        key(row.key) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(
                                    value = row.district,
                                    onValueChange = { viewModel.onRowDistrictChange(row.key, it) },
                                    modifier = Modifier.weight(1f),
                                    label = { Text("District") },
                                    singleLine = true,
                                )
                                OutlinedTextField(
                                    value = row.feeText,
                                    onValueChange = { viewModel.onRowFeeChange(row.key, it) },
                                    modifier = Modifier.weight(1f),
                                    label = { Text("Fee") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    singleLine = true,
                                )
                                // Every row callback addresses the row by key, not by index, so
                                // edits still reach the right row after a removal shifts
                                // positions.
                                DeleteIconButton(onClick = { viewModel.removeRow(row.key) }, contentDescription = "Remove district")
                            }
                        }
                    }
                    TextButton(onClick = viewModel::addRow) { Text("Add district") }
                    // The "Other districts" amount appears only in district mode, after the listed
                    // rows and the add button.
                    Field("Other districts", s.fallbackFeeText, viewModel::onFallbackFeeChange, KeyboardType.Number)
                }
                // Turning fees off adds no inputs.
                DeliveryFeeMode.DISABLED -> Unit
            }
            // The free-delivery threshold field is shown in every mode, including "No fee".
            Field("Free delivery from", s.freeThresholdText, viewModel::onFreeThresholdChange, KeyboardType.Number)
            ErrorText(s.errorMessage)
            BusyButton("Save", s.isSaving, onClick = viewModel::save)
        }
    }
}

/**
 * Lists products filtered by the search query, with a star to feature or unfeature each one and up
 * and down arrows for products in the featured order.
 */
@Composable
private fun ShopFeaturedTab(viewModel: ShopFeaturedViewModel = viewModel(factory = ShopFeaturedViewModel.Factory)) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    when (val s = state) {
        is ShopFeaturedUiState.Loading -> LoadingBox()
        is ShopFeaturedUiState.Error -> MessageBox(s.message, viewModel::retry)
        is ShopFeaturedUiState.Content -> Column(Modifier.fillMaxSize()) {
            // The query goes straight to the view model, and the list shows s.filtered as it
            // arrives, so this composable does no filtering itself.
            OutlinedTextField(
                value = s.searchQuery,
                onValueChange = viewModel::onSearchQueryChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                label = { Text("Search products") },
                singleLine = true,
            )
            // The error is drawn above the list and does not replace it, so the products stay
            // usable after a failed action.
            s.errorMessage?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying items by product id keeps each item's state attached to its product when
                // filtering or reordering changes the list.
                items(s.filtered, key = { it.id }) { p ->
                    val index = s.featured.indexOfFirst { it.id == p.id }
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(p.name, style = MaterialTheme.typography.titleSmall)
                                Text(p.sellingPrice.format(s.currency), style = MaterialTheme.typography.bodySmall)
                            }
                            // The spinner appears only on the product whose id equals updatingId.
                            if (s.updatingId == p.id) CircularProgressIndicator(Modifier.size(20.dp))
                            // index is the product's position in s.featured, or -1 when it is not
                            // featured, so only featured products get arrows. For example, with
                            // three featured products, index 0 disables up and index 2 disables
                            // down.
                            if (index >= 0) {
                                // moveFeatured receives the current index and a step of -1 or +1.
                                // The enabled checks keep the target inside 0..lastIndex.
                                IconButton(onClick = { viewModel.moveFeatured(index, -1) }, enabled = index > 0) {
                                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Move ${p.name} up")
                                }
                                IconButton(onClick = { viewModel.moveFeatured(index, 1) }, enabled = index < s.featured.lastIndex) {
                                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Move ${p.name} down")
                                }
                            }
                            // The star's look comes from p.isFeatured, while the arrows depend on
                            // membership in s.featured.
                            IconButton(onClick = { viewModel.toggleFeatured(p) }) {
                                if (p.isFeatured) Icon(Icons.Filled.Star, contentDescription = "Unfeature ${p.name}")
                                else Icon(Icons.Outlined.StarOutline, contentDescription = "Feature ${p.name}")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the shop's custom domain and its status, and lets the user save a new domain name, verify
 * the saved one or remove it.
 */
@Composable
private fun ShopDomainTab(viewModel: ShopDomainViewModel = viewModel(factory = ShopDomainViewModel.Factory)) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    when (val s = state) {
        is ShopDomainUiState.Loading -> LoadingBox()
        is ShopDomainUiState.Error -> MessageBox(s.message, viewModel::retry)
        is ShopDomainUiState.NoShop -> MessageBox(s.message, viewModel::retry)
        is ShopDomainUiState.Content -> FormColumn {
            Text("Custom domain", style = MaterialTheme.typography.titleMedium)
            Text("Current: ${s.shop.customDomain ?: "none"}")
            // The enum name is lowercased and then capitalised, so ACTIVE is shown as "Active".
            Text("Status: " + s.shop.customDomainStatus.name.lowercase().replaceFirstChar { it.uppercase() })
            // DNS instructions appear only when the state carries a target IP.
            s.targetIp?.let {
                Text("Add an A record for the domain pointing to $it, then verify.", style = MaterialTheme.typography.bodySmall)
            }
            Field("Domain name", s.domainText, viewModel::onDomainChange)
            // An error from the last action in this tab takes precedence, and the error stored on
            // the shop shows only when there is none.
            ErrorText(s.errorMessage ?: s.shop.customDomainError)
            // Verify and Remove work on the saved domain, so they stay disabled until the shop has
            // one, whatever is typed in the field.
            val hasDomain = s.shop.customDomain != null
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button has its own busy flag, so one running action does not disable the
                // other buttons.
                BusyButton("Save", s.isSaving, onClick = viewModel::saveDomain)
                BusyButton("Verify", s.isVerifying, enabled = hasDomain, onClick = viewModel::verifyDomain)
                BusyButton("Remove", s.isRemoving, enabled = hasDomain, onClick = viewModel::removeDomain)
            }
        }
    }
}

// --- Shared pieces of the tabs ---

@Composable
private fun LoadingBox() {
    // A centred spinner that fills the tab body while its state is loading.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
private fun MessageBox(message: String, onRetry: () -> Unit) {
    // Used for both errors and the no-shop case. Retry calls straight into the tab's view model.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            Button(onClick = onRetry) { Text("Retry") }
        }
    }
}

@Composable
private fun FormColumn(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll is applied before padding, so the padding sits inside the scroll container
    // and scrolls with the content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
    )
}

@Composable
private fun ErrorText(message: String?) {
    // A null message draws nothing, so callers can pass an optional error directly.
    message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun BusyButton(text: String, busy: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // A busy button is always disabled, whatever enabled says, and a spinner replaces its text.
    Button(onClick = onClick, enabled = enabled && !busy) {
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary) else Text(text)
    }
}

/** The whole row toggles; a spinner stands in for the switch while [busy]. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, busy: Boolean = false, onChange: (Boolean) -> Unit) {
    // The toggle sits on the whole row, and the Switch gets a null onCheckedChange, so there is
    // one click target and one accessibility node announced as a switch. enabled = !busy blocks
    // toggling while busy.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, enabled = !busy, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        if (busy) CircularProgressIndicator(Modifier.size(20.dp)) else Switch(checked = checked, onCheckedChange = null)
    }
}

/** A button that opens a menu of (id, name) options and shows the chosen name. */
@Composable
private fun Picker(label: String, options: List<Pair<String, String>>, selectedId: String?, onSelect: (String) -> Unit) {
    // The open flag uses remember and not rememberSaveable, so an open menu closes when the
    // activity is recreated.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // Shows the name of the option whose id equals selectedId, or "Choose" when selectedId
            // is null or matches nothing.
            Text("$label: " + (options.firstOrNull { it.first == selectedId }?.second ?: "Choose"))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu and then reports its id, never its name.
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { open = false; onSelect(id) })
            }
        }
    }
}

@Composable
private fun ImageRow(label: String, url: String?, uploading: Boolean, onPick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.titleSmall)
            // maxLines = 1 keeps a long URL from making the row taller, and a null URL shows
            // "None".
            Text(url ?: "None", style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        // The pick button is removed while an upload runs, so no second image can be picked until
        // the upload flag clears.
        if (uploading) CircularProgressIndicator(Modifier.size(20.dp))
        else OutlinedButton(onClick = onPick) { Text("Choose ${label.lowercase()}") }
    }
}
