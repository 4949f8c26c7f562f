/*
 * Builds an in-memory imitation of the POS backend's HTTP API as a table of routes, each keyed by
 * method and slash-split path. Every handler runs on a Call and returns a serialized string. A
 * handler first checks the request, and a failure ends it with a status code and a message. Only
 * then does it change the organization's lists and maps, such as stock, sales, wallet transactions
 * and withdrawals. registerRoutes fills the table once and returns at once if it is already
 * filled, so it must run before any route is matched. Login tokens, one-time codes and reset
 * tokens live in shared maps on BackendStandIn. The codes are handed to BackendStandIn.send, and
 * withdrawals and password resets can only go ahead with a code that matches.
 */
package stubs.backend

import com.example.onetappos.data.model.*
import kotlinx.serialization.json.*
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.roundToLong

internal val routes = mutableListOf<Route>()
private val random = SecureRandom()
private val STAFF = setOf("owner", "generalManager", "branchManager", "cashier", "inventoryManager")
private val NEXT = OrderStatus.CANCELLED.let { x ->
    mapOf(OrderStatus.PENDING to setOf(OrderStatus.CONFIRMED, x), OrderStatus.CONFIRMED to setOf(OrderStatus.OUT_FOR_DELIVERY, x),
        OrderStatus.OUT_FOR_DELIVERY to setOf(OrderStatus.DELIVERED, x))
}

private fun on(spec: String, handler: Call.() -> String) {
    val (method, path) = spec.split(' ')
    routes += Route(method, path.split('/'), handler)
}

private inline fun <reified T> list(items: List<T>): String = out(ListResponse(items))
private inline fun <reified T> T.obj() = json.encodeToJsonElement(this).jsonObject
private fun code6() = (100_000 + random.nextInt(900_000)).toString()
private fun at() = EpochMillis(now())
private fun wire(e: Enum<*>) = e.name.lowercase()
private fun String?.clean() = this?.trim()?.ifBlank { null }
private inline fun <T> List<T>.one(id: String, what: String, key: (T) -> String?) = find { key(it) == id } ?: fail(404, "No $what with id $id")
private fun <T> MutableList<T>.drop(item: T) = DONE.also { remove(item) }
private fun <T> Call.newest(l: List<T>, at: (T) -> EpochMillis?) = lim(l.sortedByDescending { at(it)?.millis ?: 0 })

private fun findUser(email: String) = BackendStandIn.allOrgs.firstNotNullOfOrNull { o ->
    o.users.find { it.email.equals(email.trim(), ignoreCase = true) }?.let { o to it }
}

private fun checkEmail(email: String, selfId: String?) {
    if (!Regex("""[^@\s]+@[^@\s]+""").matches(email)) fail(400, "\"$email\" is not an e-mail address")
    if (BackendStandIn.allOrgs.any { o -> o.users.any { it.email.equals(email, true) && it.id != selfId } })
        fail(409, "A user with the e-mail $email already exists")
}

private fun Call.staff(r: CreateStaffRequest, old: UserDto?): UserDto {
    own(r.organizationId)
    if (listOf(r.firstName, r.lastName, r.email, r.phone).any { it.isBlank() }) fail(400, "Fill in first name, last name, e-mail and phone")
    if (r.role !in STAFF) fail(400, "Unknown staff role \"${r.role}\"")
    checkEmail(r.email.trim(), old?.id)
    return UserDto(old?.id ?: newId("usr"), r.firstName.trim(), r.lastName.trim(), r.email.trim(), r.phone.trim(), r.role, old?.vendorName, old?.createdAt ?: at())
}

/** The request's keys are ProductDto's; compareAtPrice is not in it and stays. */
private fun Org.checkProduct(r: CreateProductRequest, old: ProductDto?): ProductDto {
    if (r.name.isBlank()) fail(400, "The product needs a name")
    if (r.sellingPrice.shillings < 0 || r.reserveSellingPrice.shillings < 0) fail(400, "Prices cannot be negative")
    r.categoryId?.let { id -> categories.one(id, "category") { it.id } }
    r.unitMeasureId?.let { id -> units.one(id, "unit") { it.id } }
    r.vendorId?.let { user(it, 400) }
    val barcode = r.barcode.clean()
    val set = mapOf("id" to JsonPrimitive(old?.id ?: newId("prod")), "name" to JsonPrimitive(r.name.trim()), "barcode" to JsonPrimitive(barcode))
    return JsonObject(old?.obj().orEmpty() + r.obj() + set + ("organizationId" to JsonPrimitive(id))).dec()
}

private fun Org.checkLocation(r: CreateStockLocationRequest, old: StockLocationDto?): StockLocationDto {
    if (r.name.isBlank()) fail(400, "The location needs a name")
    if (r.type !in setOf("STORE", "AGENT")) fail(400, "A location's type is STORE or AGENT, not \"${r.type}\"")
    r.agentId?.let { user(it, 400) }
    return StockLocationDto(old?.id ?: newId("loc"), r.name.trim(), r.type, r.agentId, r.referenceId, createdAt = old?.createdAt ?: at())
}

private fun Org.checkExpense(r: CreateExpenseRequest, old: ExpenseDto?): ExpenseDto {
    expenseCategories.one(r.expenseCategoryId, "expense category") { it.id }
    user(r.vendorId, 400)
    if (r.amount.shillings <= 0) fail(400, "The amount must be above zero")
    return ExpenseDto(old?.id ?: newId("exp"), r.expenseCategoryId, r.invoiceId.clean(), r.vendorId, r.description.clean(), r.amount, old?.createdAt ?: at())
}

/** On an update a null keeps the stored value (the app always sends null dates). */
private fun Org.checkPromo(r: PromoCodeRequest, old: PromoCodeDto?): PromoCodeDto {
    val code = r.code.trim().uppercase()
    if (code.isEmpty()) fail(400, "Enter a code")
    if (promoCodes.any { it.code == code && it.id != old?.id }) fail(409, "The promo code $code already exists")
    if (!(r.value > 0) || r.type == PromoCodeType.PERCENTAGE && r.value > 100) fail(400, "The value must be above zero, and a percentage at most 100")
    val base = old ?: PromoCodeDto(newId("promo"), code, r.type, r.value, createdAt = at())
    return JsonObject(base.obj() + r.obj().filterValues { it !is JsonNull } + ("code" to JsonPrimitive(code))).dec()
}

private fun checkSlug(slug: String, shopId: String?): String {
    if (!Regex("[a-z0-9]+(-[a-z0-9]+)*").matches(slug)) fail(400, "\"$slug\" is not a slug: use lowercase letters, digits and dashes")
    if (BackendStandIn.allOrgs.any { it.shop?.slug == slug && it.shop?.id != shopId }) fail(409, "The slug $slug is taken")
    return slug
}

private fun Call.myShop() = org.shop ?: fail(404, "This organization has no shop yet")
private fun Call.saveShop(shop: ShopDto) = out(shop.also { org.shop = it })

private fun Org.balance(u: UserDto): CustomerBalanceDto {
    val dates = sales.filter { it.customerId == u.id }.map { it.createdAt } + adjustments.filter { it.customerId == u.id }.map { it.createdAt } +
        payments.filter { it.customerId == u.id }.map { it.date ?: it.createdAt }
    val last = dates.mapNotNull { it?.millis }.maxOrNull()?.let(::EpochMillis)
    val ref = CustomerRefDto(u.id, u.firstName, u.lastName, u.phone, u.email)
    return CustomerBalanceDto("bal-${u.id}", u.id, customerBalance(u.id), last, ref, u.createdAt, last ?: u.createdAt)
}

private fun Call.customer(id: String) = org.users.find { it.id == id && it.role == "customer" } ?: fail(404, "No customer with id $id")
private fun Call.withdrawal() = org.withdrawals.one(p[0], "withdrawal") { it.id }.also {
    if (it.status != WithdrawalStatus.PENDING_OTP) fail(400, "This withdrawal is ${wire(it.status)}, not waiting for its code")
}
private fun Call.sendOtp(w: WithdrawalDto) {
    val code = code6()
    org.withdrawalOtps[w.id] = code
    BackendStandIn.send("OTP for ${user.email} (withdrawal ${w.id} of ${w.amount.shillings}): $code")
}

internal fun registerRoutes() {
    if (routes.isNotEmpty()) return
    val reset = BackendStandIn.resetCodes
    val resetTokens = BackendStandIn.resetTokens

    // Auth and password recovery need no token.
    on("POST users/auth/login") {
        val r = body<LoginRequest>()
        val (o, u) = findUser(r.email)?.takeIf { (o, u) -> o.passwords[u.id] == r.password } ?: fail(401, "Wrong e-mail or password")
        val role = u.role?.let(::roleFromApiValue) ?: fail(403, "This account cannot sign in to the POS")
        val token = newId("tok") + newId("")
        BackendStandIn.tokens[token] = u.id
        val od = o.organization
        out(LoginResponse(token, LoggedInUserDto(u.id, role, o.id, null, u.firstName, u.lastName),
            OrganizationDataDto(o.id, od.name.orEmpty(), od.currency ?: "UGX")))
    }
    on("POST users/auth/password-recovery/initiate") {
        val (_, u) = findUser(body<PasswordRecoveryInitiateRequest>().email) ?: fail(404, "No account uses that e-mail")
        val code = code6()
        reset[u.email!!.lowercase()] = code
        BackendStandIn.send("Password recovery code for ${u.email}: $code")
        DONE
    }
    on("POST users/auth/password-recovery/verify-otp") {
        val r = body<PasswordRecoveryVerifyRequest>()
        val key = r.email.trim().lowercase()
        if (reset[key] == null || reset[key] != r.otp.trim()) fail(400, "The code is wrong or has expired")
        reset.remove(key)
        val token = newId("pwd") + newId("")
        resetTokens[key] = token
        out(PasswordRecoveryVerifyResponse(token))
    }
    on("POST users/auth/password-recovery/update-password") {
        val r = body<PasswordRecoveryUpdateRequest>()
        val key = r.email.trim().lowercase()
        if (resetTokens[key] != r.passwordUpdateToken) fail(400, "The reset has expired; ask for a new code")
        if (r.password.length < 6) fail(400, "The password must have at least 6 characters")
        val (o, u) = findUser(key) ?: fail(404, "No account uses that e-mail")
        o.passwords[u.id] = r.password
        resetTokens.remove(key)
        DONE
    }
    on("GET shops/public/custom-domain-target-ip") { out(TargetIpResponse(BackendStandIn.targetIp())) }

    // Orders, stats, analytics.
    on("GET orders") {
        val status = query["status"]?.let { s -> OrderStatus.entries.find { wire(it) == s } ?: fail(400, "Unknown order status $s") }
        list(newest(org.orders.filter { status == null || it.status == status }) { it.createdAt })
    }
    on("PATCH orders/{}/status") {
        val o = org.orders.one(p[0], "order") { it.id }
        val to = body<UpdateOrderStatusRequest>().status
        if (to !in NEXT[o.status].orEmpty()) fail(400, "An order that is ${wire(o.status)} cannot become ${wire(to)}")
        out(org.orders.replace(o, o.copy(status = to)))
    }
    on("GET stats/{}") {
        own(p[0])
        val zone = ZoneId.systemDefault()
        fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
        // Takings: every sale, and each online order that is paid or delivered (not cancelled).
        val takings = org.sales.map { it.createdAt to it.totalAmount } + org.orders.filter {
            it.status != OrderStatus.CANCELLED && (it.paymentStatus == OrderPaymentStatus.PAID || it.status == OrderStatus.DELIVERED)
        }.map { it.createdAt to it.totalAmount }
        val t = takings.map { (it.first?.millis ?: 0) to it.second.shillings }
        val stock = org.products.map { pr -> pr to org.stock.filterKeys { it.second == pr.id }.values.sum() }
        out(StatsDto(
            totalSales = Money(t.sumOf { it.second }),
            todaySales = Money(t.filter { day(it.first) == LocalDate.now(zone) }.sumOf { it.second }),
            totalProfit = null, stockValueBuying = null, // products carry no cost price
            stockValueSelling = Money(stock.sumOf { (pr, q) -> (pr.sellingPrice.shillings * q).roundToLong() }),
            inStockItems = stock.count { it.second > EPS }, outOfStockItems = stock.count { it.second <= EPS },
            monthlySales = t.groupBy { YearMonth.from(day(it.first)).toString() }.toSortedMap()
                .map { (month, l) -> MonthlySalesDto(month, Money(l.sumOf { it.second }), Money.ZERO) },
        ))
    }
    on("GET shops/me/analytics") {
        val today = LocalDate.now()
        fun last(days: Long) = org.visits.filter { LocalDate.parse(it.date).let { d -> !d.isAfter(today) && d.isAfter(today.minusDays(days)) } }.sumOf { it.count }
        val top = org.productViews.entries.sortedByDescending { it.value }.mapNotNull { (id, n) ->
            org.products.find { it.id == id }?.let { TopProductViewDto(id, it.name, it.imgUrl, n) }
        }
        out(ShopAnalyticsDto(org.visits.sumOf { it.count }, last(7), last(30), org.visits.sortedBy { it.date }, top.take(10)))
    }

    // Sales take stock from their location; mobile money credits the wallet.
    on("GET sales") {
        own(query["organizationId"])
        val customerId = query["customerId"]
        list(newest(org.sales.filter { customerId == null || it.customerId == customerId }) { it.createdAt })
    }
    on("POST sales") {
        val r = body<CreateSaleRequest>()
        own(r.organizationId)
        val loc = org.location(r.stockLocationId, 400)
        if (r.items.isEmpty()) fail(400, "Add at least one item to the sale")
        if (r.paymentMethod == "mobile_money" && r.phoneNumber.isNullOrBlank()) fail(400, "Mobile money needs the customer's phone number")
        if (r.amountReceived < r.totalAmount) fail(400, "The amount received is less than the total")
        r.items.forEach { if (it.quantity <= 0) fail(400, "Quantities must be above zero"); org.product(it.productId, 400) }
        r.items.groupBy { it.productId }.forEach { (pid, l) -> org.ensure(loc.id, pid, l.sumOf { it.quantity }.toDouble()) }
        r.items.filter { it.variantId != null }.groupBy { it.productId to it.variantId!! }
            .forEach { (k, l) -> org.ensure(loc.id, k.first, l.sumOf { it.quantity }.toDouble(), k.second) }
        r.items.forEach { i -> org.move(loc.id, i.productId, -i.quantity.toDouble(), i.variantId) }
        val items = r.items.map { SaleItemDto(it.productId, org.full(org.product(it.productId)), it.quantity, it.price, it.subtotal, loc.id, it.createdAt) }
        val sale = SaleDto(newId("sale"), items, org.id, loc.id, r.totalAmount, r.amountReceived, r.paymentMethod, r.change, r.phoneNumber.clean(), null, r.createdAt)
        org.sales += sale
        if (r.paymentMethod == "mobile_money")
            org.credit(WalletTransactionReason.SALE_PAYMENT, r.totalAmount, sale.id, "Mobile money sale from ${sale.phoneNumber}")
        out(sale)
    }
    on("DELETE sales/{}") { org.sales.drop(org.sales.one(p[0], "sale") { it.id }) }

    // Products, media and variants (both set as whole lists), barcode lookup.
    on("GET products") { own(query["organizationId"]); list(lim(org.products.map { org.full(it) })) }
    on("GET products/lookup/barcode/{}") {
        val code = p[0].trim()
        val product = org.products.find { it.barcode == code }
        val variant = org.variants.entries.firstNotNullOfOrNull { (pid, vs) -> vs.find { it.barcode == code }?.let { pid to it } }
        val match = product ?: variant?.let { org.product(it.first) } ?: org.products.find { it.id == code } ?: fail(404, "No product has the barcode $code")
        out(BarcodeLookupResponse(org.full(match), variant?.second?.takeIf { product == null }?.let { org.full(it) }))
    }
    on("GET products/{}") { out(org.full(org.product(p[0]))) }
    on("POST products") {
        val r = body<CreateProductRequest>()
        own(r.organizationId)
        out(org.full(org.checkProduct(r, null).also { org.products += it }))
    }
    on("PATCH products/{}") {
        val old = org.product(p[0])
        val r = body<CreateProductRequest>()
        own(r.organizationId)
        out(org.full(org.products.replace(old, org.checkProduct(r, old))))
    }
    on("DELETE products/{}") {
        val pr = org.product(p[0])
        listOf(org.variants, org.media, org.productViews).forEach { it.remove(pr.id) }
        org.stock.keys.removeAll { it.second == pr.id }
        org.products.drop(pr)
    }
    on("GET products/{}/media") { out(org.media[org.product(p[0]).id].orEmpty().sortedBy { it.position }) }
    on("POST products/{}/media") {
        val pr = org.product(p[0])
        org.media[pr.id] = body<SetProductMediaRequest>().media.mapIndexed { i, m ->
            if (m.url.isBlank()) fail(400, "Every media item needs a url")
            m.variantId?.let { org.variant(pr.id, it) }
            m.copy(id = m.id ?: newId("med"), position = m.position ?: i)
        }
        DONE
    }
    on("GET products/{}/variants") { out(org.variants[org.product(p[0]).id].orEmpty().sortedBy { it.position }.map { org.full(it) }) }
    on("POST products/{}/variants") {
        val pr = org.product(p[0])
        val old = org.variants[pr.id].orEmpty()
        val new = body<SetProductVariantsRequest>().variants.mapIndexed { i, v ->
            if (v.name.isBlank()) fail(400, "Every variant needs a name")
            v.allocations.forEach { org.location(it.stockLocationId, 400); if (it.quantity < 0) fail(400, "Allocations cannot be negative") }
            v.copy(id = v.id?.takeIf { id -> old.any { it.id == id } } ?: newId("var"), name = v.name.trim(), position = v.position ?: i,
                stockQuantity = null, barcode = v.barcode.clean(),
                allocations = v.allocations.groupBy { it.stockLocationId }.map { (l, a) -> VariantAllocationDto(l, a.sumOf { it.quantity }) })
        }
        // The variants split the product's stock: at each location their allocations add up to it.
        val allocated = new.flatMap { it.allocations }.groupBy { it.stockLocationId }.mapValues { (_, a) -> a.sumOf { it.quantity } }
        if (new.isNotEmpty()) (allocated.keys + org.stock.keys.filter { it.second == pr.id }.map { it.first }).forEach { loc ->
            val have = org.stockOf(loc, pr.id)
            if (abs((allocated[loc] ?: 0.0) - have) > EPS)
                fail(400, "The variants at ${org.location(loc).name} add up to ${qty(allocated[loc] ?: 0.0)}, but ${qty(have)} are in stock there")
        }
        if (new.isEmpty()) org.variants.remove(pr.id) else org.variants[pr.id] = new
        DONE
    }

    // Users: staff, vendors and customers.
    on("GET users") { val role = query["role"]; list(lim(org.users.filter { role == null || it.role == role })) }
    on("POST users") {
        val o = body<JsonObject>().mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull?.trim() }
        val role = o["role"] ?: fail(400, "role is required")
        if (role in setOf("customer", "vendor")) { own(o["organizationId"]); checkEmail(o["email"].orEmpty(), null) }
        val u = when (role) {
            "customer" -> body<CreateCustomerRequest>().let {
                UserDto(newId("usr"), it.firstName.clean() ?: fail(400, "First name is required"), it.lastName.clean(), o["email"], it.phone.clean(), role, createdAt = at())
            }
            "vendor" -> body<CreateVendorRequest>().let {
                val name = it.vendorName.clean() ?: fail(400, "The vendor needs a name")
                UserDto(newId("usr"), email = o["email"], phone = it.vendorPhone.clean(), role = role, vendorName = name, createdAt = at())
            }
            else -> staff(body(), null).also {
                org.passwords[it.id] = newId("").takeLast(8)
                BackendStandIn.send("Welcome e-mail for ${it.email}: temporary password ${org.passwords[it.id]}")
            }
        }
        out(u.also { org.users += it })
    }
    on("PATCH users/{}") { val old = org.user(p[0]); out(org.users.replace(old, staff(body(), old))) }
    on("DELETE users/{}") {
        val u = org.user(p[0])
        org.passwords.remove(u.id)
        BackendStandIn.tokens.values.removeAll { it == u.id }
        org.users.drop(u)
    }

    // Stock, stock locations, stock movements.
    on("GET stocks") {
        val loc = org.location(query["stockLocationId"] ?: fail(400, "stockLocationId is required"))
        list(lim(org.stock.filterKeys { it.first == loc.id }.mapNotNull { (k, q) ->
            org.products.find { it.id == k.second }?.let { StockDto("${k.first}:${k.second}", k.first, k.second, q, org.full(it), org.full(loc)) }
        }))
    }
    on("GET stock-locations") { list(org.locations.map { org.full(it) }) }
    on("POST stock-locations") { out(org.full(org.checkLocation(body(), null).also { org.locations += it })) }
    on("PATCH stock-locations/{}") { val old = org.location(p[0]); out(org.full(org.locations.replace(old, org.checkLocation(body(), old)))) }
    on("GET stock-movements") { list(newest(org.movements) { it.createdAt }.map { org.full(it) }) }
    on("POST stock-movements") {
        val r = body<CreateStockMovementRequest>()
        val pr = org.product(r.productId, 400)
        if (!(r.quantity > 0)) fail(400, "The quantity must be above zero")
        val from = r.fromLocationId?.let { org.location(it, 400) }
        val to = r.toLocationId?.let { org.location(it, 400) }
        fun need(l: StockLocationDto?, type: String, side: String) = when {
            l == null -> fail(400, "A ${r.type} movement needs a $side location")
            l.type != type -> fail(400, "A ${r.type} movement's $side location must be a $type, not ${l.name}")
            else -> l
        }
        val (src, dst) = when (r.type) {
            MovementType.PRODUCTION -> null to need(to, "STORE", "to")
            MovementType.ISSUE -> need(from, "STORE", "from") to need(to, "AGENT", "to")
            MovementType.SALE -> need(from, "AGENT", "from") to null
            MovementType.RETURN -> need(from, "AGENT", "from") to need(to, "STORE", "to")
            MovementType.ADJUSTMENT -> {
                if (r.reason == null) fail(400, "An adjustment needs a reason")
                if (from == null && to == null) fail(400, "An adjustment needs a from or a to location")
                from to to
            }
        }
        val split = r.variantBreakdown.orEmpty()
        split.forEach { org.variant(pr.id, it.variantId); if (!(it.quantity > 0)) fail(400, "Variant quantities must be above zero") }
        if (split.isNotEmpty() && abs(split.sumOf { it.quantity } - r.quantity) > EPS)
            fail(400, "The variant quantities add up to ${qty(split.sumOf { it.quantity })}, not ${qty(r.quantity)}")
        src?.let { s ->
            org.ensure(s.id, pr.id, r.quantity)
            split.groupBy { it.variantId }.forEach { (v, l) -> org.ensure(s.id, pr.id, l.sumOf { it.quantity }, v) }
        }
        if (split.isEmpty()) {
            src?.let { org.move(it.id, pr.id, -r.quantity) }
            dst?.let { org.move(it.id, pr.id, r.quantity) }
        }
        split.forEach { v -> src?.let { org.move(it.id, pr.id, -v.quantity, v.variantId) }; dst?.let { org.move(it.id, pr.id, v.quantity, v.variantId) } }
        val one = split.singleOrNull()?.let { org.variant(pr.id, it.variantId) }
        val m = StockMovementDto(newId("mov"), r.type, r.quantity, r.description.clean(), at(), pr.id, one?.id, one?.name, src?.id, dst?.id,
            r.reason.takeIf { r.type == MovementType.ADJUSTMENT })
        org.movements += m
        out(org.full(m))
    }

    // Product categories, units, expenses, expense categories.
    on("GET product-categories") { list(org.categories) }
    on("POST product-categories") {
        val name = body<CreateCategoryRequest>().name.clean() ?: fail(400, "The category needs a name")
        out(CategoryDto(newId("cat"), name).also { org.categories += it })
    }
    on("DELETE product-categories/{}") {
        val c = org.categories.one(p[0], "category") { it.id }
        org.products.replaceAll { if (it.categoryId == c.id) it.copy(categoryId = null) else it }
        org.categories.drop(c)
    }
    on("GET units") { list(org.units) }
    on("POST units") {
        val r = body<CreateUnitRequest>()
        if (r.name.isBlank() || !(r.value > 0)) fail(400, "A unit needs a name and a value above zero")
        out(UnitMeasureDto(newId("unit"), r.name.trim(), r.value).also { org.units += it })
    }
    on("DELETE units/{}") {
        val u = org.units.one(p[0], "unit") { it.id }
        org.products.replaceAll { if (it.unitMeasureId == u.id) it.copy(unitMeasureId = null) else it }
        org.units.drop(u)
    }
    on("GET expenses") { own(query["organizationId"]); list(newest(org.expenses) { it.createdAt }.map { org.full(it) }) }
    on("POST expenses") { out(org.full(org.checkExpense(body(), null).also { org.expenses += it })) }
    on("PATCH expenses/{}") {
        val old = org.expenses.one(p[0], "expense") { it.id }
        out(org.full(org.expenses.replace(old, org.checkExpense(body(), old))))
    }
    on("DELETE expenses/{}") { org.expenses.drop(org.expenses.one(p[0], "expense") { it.id }) }
    on("GET expense-categories") { own(query["organizationId"]); list(lim(org.expenseCategories)) }
    on("POST expense-categories") {
        val r = body<CreateExpenseCategoryRequest>()
        own(r.organizationId)
        out(ExpenseCategoryDto(newId("expcat"), r.name.clean() ?: fail(400, "The category needs a name")).also { org.expenseCategories += it })
    }
    on("DELETE expense-categories/{}") { org.expenseCategories.drop(org.expenseCategories.one(p[0], "expense category") { it.id }) }

    // Customer ledger: balances are computed (see OrgView.customerBalance).
    on("GET customer-balances") {
        val id = query["customerId"]
        list(org.users.filter { it.role == "customer" && (id == null || it.id == id) }.map { org.balance(it) })
    }
    on("GET customer-balances/adjustments") {
        val id = query["customerId"] ?: fail(400, "customerId is required")
        list(newest(org.adjustments.filter { it.customerId == id }) { it.createdAt })
    }
    on("POST customer-balances/{}/adjust") {
        val c = customer(p[0])
        val r = body<AdjustCustomerBalanceRequest>()
        if (r.amount.shillings == 0L) fail(400, "The amount cannot be zero")
        out(CustomerBalanceAdjustmentDto(newId("adj"), c.id, r.amount, r.note.clean(), at()).also { org.adjustments += it })
    }
    on("GET customer-payments") {
        val id = query["customerId"] ?: fail(400, "customerId is required")
        list(newest(org.payments.filter { it.customerId == id }) { it.createdAt })
    }
    on("POST customer-payments") {
        val r = body<CreateCustomerPaymentRequest>()
        own(r.organizationId)
        val c = customer(r.customerId)
        org.user(r.agentId, 400)
        if (r.amount.shillings <= 0) fail(400, "The amount must be above zero")
        out(CustomerPaymentDto(newId("pay"), c.id, r.amount, r.reference.clean(), at(), at()).also { org.payments += it })
    }

    // Promo codes.
    on("GET promo-codes") { list(org.promoCodes) }
    on("POST promo-codes") { out(org.checkPromo(body(), null).also { org.promoCodes += it }) }
    on("PATCH promo-codes/{}") {
        val old = org.promoCodes.one(p[0], "promo code") { it.id }
        out(org.promoCodes.replace(old, org.checkPromo(body(), old)))
    }
    on("DELETE promo-codes/{}") { org.promoCodes.drop(org.promoCodes.one(p[0], "promo code") { it.id }) }

    // Wallet and withdrawals: request -> pending_otp (code in the log) -> confirm -> completed + debit.
    on("GET wallet") {
        val times = org.walletTransactions.mapNotNull { it.createdAt?.millis }
        out(WalletDto("wallet-${org.id}", org.id, org.walletBalance(), times.minOrNull()?.let(::EpochMillis), times.maxOrNull()?.let(::EpochMillis)))
    }
    on("GET wallet/transactions") { list(newest(org.walletTransactions) { it.createdAt }) }
    on("GET withdrawals") { list(newest(org.withdrawals) { it.createdAt }) }
    on("POST withdrawals") {
        val r = body<RequestWithdrawalRequest>()
        if (r.amount.shillings <= 0) fail(400, "The amount must be above zero")
        if (r.phone.isBlank()) fail(400, "Enter the phone number to pay to")
        val balance = org.walletBalance()
        if (r.amount > balance) fail(400, "Insufficient balance: ${r.amount.shillings} asked, ${balance.shillings} in the wallet")
        val w = WithdrawalDto(newId("wd"), r.amount, r.phone.trim(), WithdrawalStatus.PENDING_OTP, createdAt = at(), updatedAt = at())
        org.withdrawals += w
        sendOtp(w)
        out(w)
    }
    on("POST withdrawals/{}/confirm") {
        val w = withdrawal()
        if (org.withdrawalOtps[w.id]?.toIntOrNull() != body<ConfirmWithdrawalRequest>().otp) fail(400, "Wrong code; check the code sent to you and try again")
        val balance = org.walletBalance()
        if (w.amount > balance) fail(400, "Insufficient balance: ${w.amount.shillings} asked, ${balance.shillings} in the wallet")
        org.withdrawalOtps.remove(w.id)
        org.walletTransactions += WalletTransactionDto(newId("wtx"), WalletTransactionType.DEBIT, WalletTransactionReason.WITHDRAWAL,
            w.amount, balance - w.amount, w.id, "Withdrawal to ${w.phone}", at())
        out(org.withdrawals.replace(w, w.copy(status = WithdrawalStatus.COMPLETED, transactionReference = newId("MM").uppercase(), updatedAt = at())))
    }
    on("POST withdrawals/{}/resend-otp") { val w = withdrawal(); sendOtp(w); out(org.withdrawals.replace(w, w.copy(updatedAt = at()))) }
    on("POST withdrawals/{}/cancel") {
        val w = withdrawal()
        org.withdrawalOtps.remove(w.id)
        out(org.withdrawals.replace(w, w.copy(status = WithdrawalStatus.CANCELLED, updatedAt = at())))
    }

    // Organization and shop. A shop PATCH keeps whatever a null leaves out.
    on("GET organizations/me") { out(org.organization) }
    on("PATCH organizations/me") {
        org.organization = JsonObject(org.organization.obj() + body<UpdateOrganizationTogglesRequest>().obj()).dec()
        out(org.organization)
    }
    on("GET shops/me") { out(myShop()) }
    on("POST shops") {
        if (org.shop != null) fail(409, "This organization already has a shop")
        val r = body<CreateShopRequest>()
        if (r.name.isBlank()) fail(400, "The shop needs a name")
        val slug = checkSlug(r.slug.trim().ifBlank { r.name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') }, null)
        saveShop(ShopDto(newId("shop"), r.name.trim(), slug, stockLocationId = org.location(r.stockLocationId, 400).id))
    }
    on("PATCH shops/{}") {
        val s = org.shop?.takeIf { it.id == p[0] } ?: fail(404, "No shop with id ${p[0]}")
        val r = body<UpdateShopRequest>()
        r.stockLocationId?.let { org.location(it, 400) }
        r.heroProductId.clean()?.let { org.product(it, 400) }
        val slug = r.slug.clean()?.let { checkSlug(it, s.id) } ?: s.slug
        saveShop(JsonObject(s.obj() + r.obj().filterValues { it !is JsonNull } + ("slug" to JsonPrimitive(slug))).dec())
    }
    on("GET shops/me/delivery-fees") { myShop(); out(org.deliveryFees.toList()) }
    on("PUT shops/me/delivery-fees") {
        myShop()
        val fees = body<SetDeliveryFeesRequest>().fees.map {
            if (it.district.isBlank() || it.fee.shillings < 0) fail(400, "Every delivery fee needs a district and an amount of at least 0")
            it.copy(id = it.id ?: newId("fee"), district = it.district.trim())
        }
        org.deliveryFees.clear(); org.deliveryFees += fees
        out(org.deliveryFees.toList())
    }
    on("POST shops/me/custom-domain") {
        val domain = body<SetCustomDomainRequest>().domain.trim().lowercase().removeSuffix(".")
        if (!Regex("""[a-z0-9]([a-z0-9-]*[a-z0-9])?(\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*""").matches(domain))
            fail(400, "\"$domain\" is not a domain name like shop.example.com")
        saveShop(myShop().copy(customDomain = domain, customDomainStatus = CustomDomainStatus.PENDING, customDomainError = null))
    }
    on("DELETE shops/me/custom-domain") { saveShop(myShop().copy(customDomain = null, customDomainStatus = CustomDomainStatus.NONE, customDomainError = null)) }
    on("POST shops/me/custom-domain/verify") {
        val s = myShop()
        val domain = s.customDomain ?: fail(400, "Set a custom domain first")
        val ip = BackendStandIn.targetIp()
        val found = runCatching { InetAddress.getAllByName(domain).map { it.hostAddress } }.getOrDefault(emptyList())
        val error = when {
            ip in found -> null
            found.isEmpty() -> "$domain does not resolve; add an A record pointing to $ip"
            else -> "$domain points to ${found.joinToString()}, not to $ip"
        }
        saveShop(s.copy(customDomainStatus = if (error == null) CustomDomainStatus.ACTIVE else CustomDomainStatus.FAILED, customDomainError = error))
    }
}
