/*
 * Hosts every screen of the app under one Scaffold and keeps navigation in step with the session
 * state from RootViewModel. Session changes and destination changes both restart one effect, which
 * clears the back stack and sends the user to the first tab for their role, or to Login when they
 * are logged out. The role's bottom-nav items decide whether the bar is shown and which tab is
 * selected, always by comparing route classes with the current destination. Each screen gets
 * callbacks that push typed routes, with their arguments, onto the shared NavController or pop
 * back from it.
 */
package com.example.onetappos.ui.nav

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.example.onetappos.ui.customerbalances.CustomerBalancesRoute
import com.example.onetappos.ui.customerbalances.CustomerDetailRoute
import com.example.onetappos.ui.dashboard.DashboardRoute
import com.example.onetappos.ui.expenses.ExpensesRoute
import com.example.onetappos.ui.home.HomeRoute
import com.example.onetappos.ui.login.LoginRoute
import com.example.onetappos.ui.more.MoreRoute
import com.example.onetappos.ui.passwordreset.NewPasswordRoute
import com.example.onetappos.ui.passwordreset.RequestResetRoute
import com.example.onetappos.ui.passwordreset.VerifyOtpRoute
import com.example.onetappos.ui.products.BarcodeScreen
import com.example.onetappos.ui.products.ProductDetailRoute
import com.example.onetappos.ui.products.ProductFormRoute
import com.example.onetappos.ui.products.ProductsRoute
import com.example.onetappos.ui.receipt.ReceiptRoute
import com.example.onetappos.ui.sales.SalesHistoryRoute
import com.example.onetappos.ui.settings.SettingsRoute
import com.example.onetappos.ui.shop.ShopRoute
import com.example.onetappos.ui.staff.StaffFormRoute
import com.example.onetappos.ui.staff.StaffRoute
import com.example.onetappos.ui.stocklocations.StockLocationDetailRoute
import com.example.onetappos.ui.stocklocations.StockLocationsRoute
import com.example.onetappos.ui.stockmovements.StockMovementFormRoute
import com.example.onetappos.ui.stockmovements.StockMovementsRoute
import com.example.onetappos.ui.wallet.WalletRoute

/**
 * Single Scaffold containing bottom nav + NavHost.
 *
 * Two-layer pattern:
 * 1. RootViewModel watches session state → drives auth redirects via LaunchedEffect.
 * 2. NavHost owns every screen; the bottom bar is shown only when the current
 *    back-stack entry matches one of the bottom-nav items.
 */
@Composable
fun AppNavHost(
    rootViewModel: RootViewModel = viewModel(factory = RootViewModel.Factory),
) {
    // The effect below is keyed on this state, so each new session value restarts it. The value is
    // read through a delegate, so it cannot be smart-cast, which is why the LoggedIn branch casts
    // explicitly.
    val rootState by rootViewModel.state.collectAsStateWithLifecycle()
    // The remembered controller is the one instance that the effect, the bottom bar and every
    // screen callback act on.
    val navController = rememberNavController()
    // This is null until NavHost has set its graph and first entry. Every navigate or pop produces
    // a new entry here, which recomposes this function.
    val backStack by navController.currentBackStackEntryAsState()
    // A null destination never matches anything, because every hasRoute check below is written as
    // ?. followed by == true.
    val currentDest: NavDestination? = backStack?.destination

    /* ── Auth redirects ──────────────────────────────────────────── */
    // Keyed on the destination too: the session can arrive before the first destination does.
    LaunchedEffect(rootState, currentDest) {
        // Navigating changes currentDest and restarts this effect. The new destination is then
        // neither an entry screen nor, for a logged-out user, a known screen, so the effect stops
        // there instead of looping.
        when (rootState) {
            is RootState.LoggedIn -> {
                // A logged-in user is moved to their role's first tab only from Splash or Login. Any other
                // destination, including a restored deeper screen, is left where it is.
                val onEntry = currentDest?.hasRoute<Route.Splash>() == true ||
                    currentDest?.hasRoute<Route.Login>() == true
                // For example, a user restored onto ProductDetail gives false here and stays on
                // ProductDetail.
                if (onEntry) {
                    // The role must have at least one bottom-nav item, because first() throws on
                    // an empty list.
                    navController.navigate(bottomNavItemsFor((rootState as RootState.LoggedIn).role).first().route) {
                        // Popping the whole graph inclusively empties the back stack, so Back from
                        // that tab cannot return to Splash or Login.
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                }
            }
            is RootState.LoggedOut -> {
                // Login and the password-reset screens are not in this list. A logged-out user can
                // therefore move through the reset flow without being pulled back to Login.
                val onKnown = listOf(
                    Route.Splash::class, Route.Home::class, Route.SalesHistory::class, Route.Receipt::class,
                    Route.Products::class, Route.ProductDetail::class, Route.ProductForm::class, Route.Barcode::class,
                    Route.StockLocations::class, Route.StockLocationDetail::class,
                    Route.StockMovements::class, Route.StockMovementForm::class,
                    Route.Expenses::class, Route.Staff::class, Route.StaffForm::class,
                    Route.CustomerBalances::class, Route.CustomerDetail::class,
                    Route.Dashboard::class, Route.Settings::class,
                    Route.More::class, Route.Wallet::class, Route.Shop::class,
                ).any { currentDest?.hasRoute(it) == true }
                // If the destination is still null, nothing happens now. The effect runs again
                // once the first destination arrives, because it is keyed on currentDest.
                if (onKnown) {
                    navController.navigate(Route.Login) {
                        // For example, a session that ends while Settings is open leaves Login as
                        // the only entry, so Back cannot reopen Settings.
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                }
            }
            // While the session is loading, nothing navigates and the Splash stays on screen.
            RootState.Loading -> {}
        }
    }

    /* ── Bottom nav visibility ───────────────────────────────────── */
    val role = (rootState as? RootState.LoggedIn)?.role
    // Loading and LoggedOut both give no role and so an empty list, which makes showBar false.
    val items = role?.let { bottomNavItemsFor(it) } ?: emptyList()
    // The bar appears only on a tab's root screen. On ProductDetail, for example, no item's route
    // class matches, so the bar is hidden even when the user is logged in.
    val showBar = items.any { currentDest?.hasRoute(it.route::class) == true }

    // The padding this Scaffold passes in includes the bar's height when the bar is shown, and
    // NavHost applies it so content is not drawn under the bar.
    Scaffold(
        bottomBar = {
            if (showBar) {
                // Tabs appear in the order of the list, and its first item is also the tab the
                // login redirect lands on.
                NavigationBar {
                    items.forEach { item ->
                        val selected = currentDest?.hasRoute(item.route::class) == true
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                if (!selected) {
                                    // Tapping the tab that is already selected does nothing,
                                    // because of the check above.
                                    navController.navigate(item.route) {
                                        // Popping to the role's first tab, the root of the stack
                                        // since login, with saveState keeps each tab's own back
                                        // stack. restoreState brings it back when the tab is chosen
                                        // again, and launchSingleTop stops a second copy of the
                                        // tab's root screen.
                                        popUpTo(items.first().route) {
                                            saveState = true
                                        }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            },
                            icon = { Icon(item.icon, contentDescription = item.label) },
                            label = { Text(item.label) },
                        )
                    }
                }
            }
        },
        contentWindowInsets = WindowInsets.safeDrawing
            .only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal),
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Route.Splash,
            modifier = Modifier.fillMaxSize().padding(padding),
            enterTransition = {
                fadeIn(tween(220, easing = LinearOutSlowInEasing)) +
                    slideInVertically(tween(220)) { it / 20 }
            },
            exitTransition = { fadeOut(tween(120)) },
            popEnterTransition = { fadeIn(tween(220, easing = LinearOutSlowInEasing)) },
            popExitTransition = {
                fadeOut(tween(150)) + slideOutVertically(tween(150)) { it / 20 }
            },
        ) {
            // Splash shows the logo and a spinner. It only holds the start slot until the auth
            // effect replaces it.
            composable<Route.Splash>(content = SplashScreen.content)

            // LoginRoute receives only the forgot-password callback. After a successful sign-in,
            // leaving Login is done by the auth effect once the session becomes LoggedIn.
            composable<Route.Login> {
                LoginRoute(onForgotPassword = { navController.navigate(Route.RequestReset) })
            }

            // RequestReset is pushed on top of Login. The email it returns travels as a route
            // argument to the OTP step.
            composable<Route.RequestReset> {
                RequestResetRoute(
                    onBack = { navController.popBackStack() },
                    onSent = { email ->
                        navController.navigate(Route.VerifyOtp(email = email))
                    },
                )
            }

            // toRoute rebuilds the typed route, with its fields, from the arguments stored in the
            // back-stack entry.
            composable<Route.VerifyOtp> { entry ->
                val args = entry.toRoute<Route.VerifyOtp>()
                // Back returns to RequestReset. A verified code pushes NewPassword with both the
                // email and the token returned by this screen.
                VerifyOtpRoute(
                    email = args.email,
                    onBack = { navController.popBackStack() },
                    onVerified = { email, token ->
                        navController.navigate(
                            Route.NewPassword(email = email, passwordUpdateToken = token)
                        )
                    },
                )
            }

            // While this screen is open the back stack holds Login, RequestReset, VerifyOtp and
            // NewPassword, in that order.
            composable<Route.NewPassword> { entry ->
                val args = entry.toRoute<Route.NewPassword>()
                NewPasswordRoute(
                    email = args.email,
                    passwordUpdateToken = args.passwordUpdateToken,
                    onPasswordSet = {
                        navController.navigate(Route.Login) {
                            // RequestReset and every reset screen above it, token included, are
                            // removed. Login is then pushed onto whatever remained below
                            // RequestReset.
                            popUpTo(Route.RequestReset) { inclusive = true }
                        }
                    },
                )
            }

            // encodeToJson turns the receipt arguments into one string, which the Receipt route
            // carries as its only argument.
            composable<Route.Home> {
                HomeRoute(onOpenReceipt = { args ->
                    navController.navigate(Route.Receipt(args.encodeToJson()))
                })
            }
            // This opens the same Receipt route as Home. Receipt's onDone pops, so it returns to
            // whichever screen opened it.
            composable<Route.SalesHistory> {
                SalesHistoryRoute(onOpenReceipt = { args ->
                    navController.navigate(Route.Receipt(args.encodeToJson()))
                })
            }
            // Add uses ProductForm with its default arguments. Editing goes through ProductDetail,
            // which supplies the product as JSON.
            composable<Route.Products> {
                ProductsRoute(
                    onAddProduct = {
                        navController.navigate(Route.ProductForm())
                    },
                    onOpenProduct = { id ->
                        navController.navigate(Route.ProductDetail(productId = id))
                    },
                )
            }
            // MoreRoute can pass any Route, but only the kinds listed here are navigated to, and
            // any other target is ignored. Each one is pushed on top of More, so its onBack
            // returns to More.
            composable<Route.More> {
                MoreRoute(onNavigate = { target ->
                    when (target) {
                        is Route.StockLocations,
                        is Route.StockMovements,
                        is Route.Expenses,
                        is Route.Staff,
                        is Route.CustomerBalances,
                        is Route.Dashboard,
                        is Route.Settings,
                        is Route.Wallet,
                        is Route.Shop -> navController.navigate(target)
                        else -> {}
                    }
                })
            }

            // This screen leads to both the edit form and the barcode screen. Each of them is
            // pushed above this detail screen, so popping from either one returns here.
            composable<Route.ProductDetail> { entry ->
                val args = entry.toRoute<Route.ProductDetail>()
                ProductDetailRoute(
                    productId = args.productId,
                    onBack = { navController.popBackStack() },
                    onEdit = { json -> navController.navigate(Route.ProductForm(existingProductJson = json)) },
                    onOpenBarcode = { id, name ->
                        navController.navigate(Route.Barcode(productId = id, productName = name))
                    },
                )
            }
            // One form handles both add and edit, depending on existingProductJson. Saving and
            // going back both pop, returning to Products or to ProductDetail.
            composable<Route.ProductForm> { entry ->
                val args = entry.toRoute<Route.ProductForm>()
                ProductFormRoute(
                    existingProductJson = args.existingProductJson,
                    onBack = { navController.popBackStack() },
                    onSaved = { navController.popBackStack() },
                )
            }
            // The product id and name both come from ProductDetail's callback.
            composable<Route.Barcode> { entry ->
                val args = entry.toRoute<Route.Barcode>()
                BarcodeScreen(
                    productId = args.productId,
                    productName = args.productName,
                    onBack = { navController.popBackStack() },
                )
            }
            // The location arrives as id, name and JSON together, all taken from the
            // StockLocations callback.
            composable<Route.StockLocationDetail> { entry ->
                val args = entry.toRoute<Route.StockLocationDetail>()
                StockLocationDetailRoute(
                    locationId = args.locationId,
                    locationName = args.locationName,
                    locationJson = args.locationJson,
                    onBack = { navController.popBackStack() },
                )
            }
            // Reached from More. onViewItems pushes the detail route with all three values of the
            // chosen location.
            composable<Route.StockLocations> {
                StockLocationsRoute(
                    onBack = { navController.popBackStack() },
                    onViewItems = { id, name, json ->
                        navController.navigate(
                            Route.StockLocationDetail(locationId = id, locationName = name, locationJson = json)
                        )
                    },
                )
            }
            // StockMovementForm is navigated to without constructor arguments, so the form always
            // opens empty.
            composable<Route.StockMovements> {
                StockMovementsRoute(
                    onBack = { navController.popBackStack() },
                    onAddMovement = { navController.navigate(Route.StockMovementForm) },
                )
            }
            // Saving and going back both pop to StockMovements.
            composable<Route.StockMovementForm> {
                StockMovementFormRoute(
                    onBack = { navController.popBackStack() },
                    onSaved = { navController.popBackStack() },
                )
            }
            // Expenses has no onward navigation; it only pops back.
            composable<Route.Expenses> {
                ExpensesRoute(onBack = { navController.popBackStack() })
            }
            // Adding uses StaffForm with its default arguments, while opening a staff member
            // passes that member's JSON as the first argument.
            composable<Route.Staff> {
                StaffRoute(
                    onBack = { navController.popBackStack() },
                    onAddStaff = { navController.navigate(Route.StaffForm()) },
                    onOpenStaff = { json -> navController.navigate(Route.StaffForm(json)) },
                )
            }
            // Like ProductForm, one screen serves both add and edit, and both saving and going
            // back pop to Staff.
            composable<Route.StaffForm> { entry ->
                val args = entry.toRoute<Route.StaffForm>()
                StaffFormRoute(
                    existingStaffJson = args.existingStaffJson,
                    onBack = { navController.popBackStack() },
                    onSaved = { navController.popBackStack() },
                )
            }
            // The chosen customer's id is the only value passed to the detail route.
            composable<Route.CustomerBalances> {
                CustomerBalancesRoute(
                    onBack = { navController.popBackStack() },
                    onOpenCustomer = { id -> navController.navigate(Route.CustomerDetail(customerId = id)) },
                )
            }
            // The detail screen gets only the id, read back from the route.
            composable<Route.CustomerDetail> { entry ->
                val args = entry.toRoute<Route.CustomerDetail>()
                CustomerDetailRoute(
                    customerId = args.customerId,
                    onBack = { navController.popBackStack() },
                )
            }
            // The receipt arguments arrive as the JSON string built by the screen that opened it.
            composable<Route.Receipt> { entry ->
                val args = entry.toRoute<Route.Receipt>()
                ReceiptRoute(
                    receiptArgsJson = args.receiptArgsJson,
                    onDone = { navController.popBackStack() },
                )
            }
            // SalesHistory is pushed on top of Dashboard. If SalesHistory is one of the role's
            // tabs, the bar shows there, because visibility depends only on the current
            // destination.
            composable<Route.Dashboard> {
                DashboardRoute(
                    onBack = { navController.popBackStack() },
                    onOpenSales = { navController.navigate(Route.SalesHistory) },
                )
            }
            // Settings only pops back, returning to More when opened from there.
            composable<Route.Settings> {
                SettingsRoute(onBack = { navController.popBackStack() })
            }
            // Wallet only pops back.
            composable<Route.Wallet> {
                WalletRoute(onBack = { navController.popBackStack() })
            }
            // Shop only pops back, like the other screens opened from More.
            composable<Route.Shop> {
                ShopRoute(onBack = { navController.popBackStack() })
            }
        }
    }
}
