/*
 * Holds each organization's data as mutable lists and maps of the app's DTOs, in memory only.
 * loadSeed turns the seed into Org objects, and start() clears them and loads them again. Callers
 * change an Org through move, ensure and credit. move updates the stock map and the named
 * variant's allocation together. credit stores each new wallet row with the balance after it. The
 * lookup helpers throw HttpFail, so a missing row becomes an error reply with the status given.
 */
package stubs.backend

import com.example.onetappos.data.model.*
import kotlinx.serialization.json.*
import java.time.LocalDate
import java.util.UUID
import kotlin.math.abs

/**
 * What the stand-in holds for one organization. Tests read it through [BackendStandIn.orgs] or
 * [BackendStandIn.org]; only the stand-in's own requests change it.
 */
interface OrgView {
    val organization: OrganizationDto
    val users: List<UserDto>
    /** userId to password, for the users that can sign in. */
    val passwords: Map<String, String>
    val locations: List<StockLocationDto>
    val categories: List<CategoryDto>
    val units: List<UnitMeasureDto>
    val products: List<ProductDto>
    /** productId to its variants, allocations included. */
    val variants: Map<String, List<ProductVariantDto>>
    val media: Map<String, List<ProductMediaDto>>
    /** (locationId, productId) to quantity. */
    val stock: Map<Pair<String, String>, Double>
    val sales: List<SaleDto>
    val orders: List<OrderDto>
    val movements: List<StockMovementDto>
    val adjustments: List<CustomerBalanceAdjustmentDto>
    val payments: List<CustomerPaymentDto>
    val promoCodes: List<PromoCodeDto>
    val expenses: List<ExpenseDto>
    val expenseCategories: List<ExpenseCategoryDto>
    val walletTransactions: List<WalletTransactionDto>
    val withdrawals: List<WithdrawalDto>
    val shop: ShopDto?
    val deliveryFees: List<ShopDeliveryFeeDto>
    val visits: List<DailyVisitDto>
    val productViews: Map<String, Int>

    fun stockOf(locationId: String, productId: String): Double = stock[locationId to productId] ?: 0.0

    fun walletBalance(): Money = Money(walletTransactions.sumOf {
        if (it.type == WalletTransactionType.CREDIT) it.amount.shillings else -it.amount.shillings
    })

    /** Above zero the customer owes: sales and adjustments add, payments subtract. */
    fun customerBalance(customerId: String): Money = Money(
        sales.filter { it.customerId == customerId }.sumOf { it.totalAmount.shillings } +
            adjustments.filter { it.customerId == customerId }.sumOf { it.amount.shillings } -
            payments.filter { it.customerId == customerId }.sumOf { it.amount.shillings }
    )
}

class Org(override var organization: OrganizationDto) : OrgView {
    val id: String get() = organization.id
    override val users = mutableListOf<UserDto>()
    override val passwords = mutableMapOf<String, String>()
    override val locations = mutableListOf<StockLocationDto>()
    override val categories = mutableListOf<CategoryDto>()
    override val units = mutableListOf<UnitMeasureDto>()
    override val products = mutableListOf<ProductDto>()
    override val variants = mutableMapOf<String, List<ProductVariantDto>>()
    override val media = mutableMapOf<String, List<ProductMediaDto>>()
    override val stock = linkedMapOf<Pair<String, String>, Double>()
    override val sales = mutableListOf<SaleDto>()
    override val orders = mutableListOf<OrderDto>()
    override val movements = mutableListOf<StockMovementDto>()
    override val adjustments = mutableListOf<CustomerBalanceAdjustmentDto>()
    override val payments = mutableListOf<CustomerPaymentDto>()
    override val promoCodes = mutableListOf<PromoCodeDto>()
    override val expenses = mutableListOf<ExpenseDto>()
    override val expenseCategories = mutableListOf<ExpenseCategoryDto>()
    override val walletTransactions = mutableListOf<WalletTransactionDto>()
    override val withdrawals = mutableListOf<WithdrawalDto>()
    override var shop: ShopDto? = null
    override val deliveryFees = mutableListOf<ShopDeliveryFeeDto>()
    override val visits = mutableListOf<DailyVisitDto>()
    override val productViews = mutableMapOf<String, Int>()
    internal val withdrawalOtps = mutableMapOf<String, String>()

    fun product(id: String, status: Int = 404) = products.find { it.id == id } ?: fail(status, "No product with id $id")
    fun location(id: String, status: Int = 404) =
        locations.find { it.id == id } ?: fail(status, "No stock location with id $id")
    fun user(id: String, status: Int = 404) = users.find { it.id == id } ?: fail(status, "No user with id $id")
    fun variant(productId: String, variantId: String) =
        variants[productId]?.find { it.id == variantId } ?: fail(400, "The product has no variant $variantId")

    /** Replies carry the related rows and the computed counts. */
    fun full(p: ProductDto) = p.copy(
        unitMeasure = units.find { it.id == p.unitMeasureId },
        category = categories.find { it.id == p.categoryId },
        totalStockQuantity = stock.filterKeys { it.second == p.id }.values.sum().toInt(),
    )
    fun full(v: ProductVariantDto) = v.copy(stockQuantity = v.allocations.sumOf { it.quantity }.toInt())
    fun full(l: StockLocationDto) = l.copy(
        agent = users.find { it.id == l.agentId },
        totalStockQuantity = stock.filterKeys { it.first == l.id }.values.sum().toInt(),
    )
    fun full(m: StockMovementDto) = m.copy(
        product = products.find { it.id == m.productId }?.let { full(it) },
        fromLocation = locations.find { it.id == m.fromLocationId }?.let { full(it) },
        toLocation = locations.find { it.id == m.toLocationId }?.let { full(it) },
    )
    fun full(e: ExpenseDto) = e.copy(
        expenseCategory = expenseCategories.find { it.id == e.expenseCategoryId },
        vendor = users.find { it.id == e.vendorId },
    )

    /** Changes a product's stock at a location, and that variant's allocation when one is named. */
    fun move(locationId: String, productId: String, delta: Double, variantId: String? = null) {
        stock[locationId to productId] = stockOf(locationId, productId) + delta
        if (variantId == null) return
        val a = VariantAllocationDto(locationId, allocation(productId, variantId, locationId) + delta)
        variants[productId] = variants[productId].orEmpty().map { v ->
            val l = v.allocations
            if (v.id != variantId) v else v.copy(allocations = if (l.any { it.stockLocationId == locationId })
                l.map { if (it.stockLocationId == locationId) a else it } else l + a)
        }
    }
    fun allocation(productId: String, variantId: String, locationId: String) =
        variant(productId, variantId).allocations.find { it.stockLocationId == locationId }?.quantity ?: 0.0

    /** Refuses with a 400 when less than [need] is at the location (per variant when given). */
    fun ensure(locationId: String, productId: String, need: Double, variantId: String? = null) {
        val have = if (variantId == null) stockOf(locationId, productId) else allocation(productId, variantId, locationId)
        if (have < need - EPS) {
            val what = product(productId).name + (variantId?.let { " (${variant(productId, it).name})" } ?: "")
            fail(400, "Only ${qty(have)} of $what at ${location(locationId).name}; ${qty(need)} asked")
        }
    }

    fun credit(reason: WalletTransactionReason, amount: Money, ref: String, text: String, at: Long = now()) {
        walletTransactions += WalletTransactionDto(newId("wtx"), WalletTransactionType.CREDIT, reason, amount, walletBalance() + amount, ref, text, EpochMillis(at))
    }
}

internal const val EPS = 1e-6
internal fun qty(d: Double) = if (abs(d - Math.rint(d)) < EPS) Math.rint(d).toLong().toString() else d.toString()
internal fun now() = System.currentTimeMillis()
internal fun newId(prefix: String) = prefix + "-" + UUID.randomUUID().toString().take(8)
internal fun <T> MutableList<T>.replace(old: T, new: T): T = new.also { this[indexOfFirst { x -> x === old }] = it }
internal inline fun <reified T> JsonElement.dec(): T = json.decodeFromJsonElement(this)

/*
 * The seed (stubs/seed.json, or the file named by the system property "standin.seed") is one
 * organization, or a JSON array of them. It holds "Onetap Demo Traders" (UGX) with these sign-ins:
 *   owner@onetap.test     / owner123      owner
 *   general@onetap.test   / general123    generalManager
 *   branch@onetap.test    / branch123     branchManager
 *   cashier@onetap.test   / cashier123    cashier (the agent of the AGENT location "Van 1")
 *   inventory@onetap.test / inventory123  inventoryManager
 * and the vendor vendor@onetap.test (no password). Rows may give "ageHours" or "ageDays" instead of
 * createdAt; visits give "daysAgo". A product with variants has the stock its allocations add up to.
 * Order item subtotals and totals are computed from the products' prices, and paid orders credit
 * the wallet.
 */
internal fun loadSeed(text: String): List<Org> {
    val el = json.parseToJsonElement(text)
    return (el as? JsonArray ?: JsonArray(listOf(el))).map { seedOrg(it.jsonObject) }
}

private fun aged(o: JsonObject): JsonObject {
    val hours = o["ageHours"]?.jsonPrimitive?.double ?: o["ageDays"]?.jsonPrimitive?.double?.times(24) ?: return o
    return JsonObject(o + ("createdAt" to JsonPrimitive(now() - (hours * 3_600_000).toLong())))
}

private fun seedOrg(root: JsonObject): Org {
    fun rows(key: String) = root[key]?.jsonArray.orEmpty().map { aged(it.jsonObject) }
    val org = Org(root.getValue("organization").dec())
    rows("users").forEach { o ->
        val u = o.dec<UserDto>()
        org.users += u
        o["password"]?.jsonPrimitive?.contentOrNull?.let { org.passwords[u.id] = it }
    }
    rows("locations").mapTo(org.locations) { it.dec() }
    rows("categories").mapTo(org.categories) { it.dec() }
    rows("units").mapTo(org.units) { it.dec() }
    rows("products").mapTo(org.products) { JsonObject(it + ("organizationId" to JsonPrimitive(org.id))).dec() }
    root["variants"]?.jsonObject?.forEach { (pid, list) ->
        org.product(pid)
        org.variants[pid] = list.jsonArray.mapIndexed { i, v -> v.dec<ProductVariantDto>().let { it.copy(position = it.position ?: i) } }
    }
    rows("stock").forEach { s ->
        fun str(k: String) = s.getValue(k).jsonPrimitive.content
        org.move(org.location(str("locationId")).id, org.product(str("productId")).id, s.getValue("quantity").jsonPrimitive.double)
    }
    org.variants.forEach { (pid, vs) ->
        vs.flatMap { it.allocations }.groupBy { it.stockLocationId }
            .forEach { (loc, a) -> org.stock[loc to pid] = a.sumOf { it.quantity } }
    }
    rows("orders").sortedBy { it["createdAt"]?.jsonPrimitive?.longOrNull ?: 0 }.forEach { o ->
        val items = o["items"]?.jsonArray.orEmpty().map { it.jsonObject }.map { i ->
            val p = org.product(i.getValue("productId").jsonPrimitive.content)
            val n = i.getValue("quantity").jsonPrimitive.int
            OrderItemDto(i["id"]?.jsonPrimitive?.content ?: newId("oi"), n, p.sellingPrice * n, org.full(p))
        }
        val base = JsonObject(o + mapOf("items" to JsonArray(emptyList()), "totalAmount" to JsonPrimitive(0))).dec<OrderDto>()
        val order = base.copy(items = items, totalAmount = Money(items.sumOf { it.subtotal.shillings } + (base.deliveryFee?.shillings ?: 0)))
        org.orders += order
        if (order.paymentStatus == OrderPaymentStatus.PAID) org.credit(
            WalletTransactionReason.ORDER_PAYMENT, order.totalAmount, order.id,
            "Online order from ${order.customerName}", order.createdAt?.millis ?: now(),
        )
    }
    root["visits"]?.jsonArray.orEmpty().map { it.jsonObject }.forEach { v ->
        val date = LocalDate.now().minusDays(v.getValue("daysAgo").jsonPrimitive.long).toString()
        org.visits += DailyVisitDto(date, v.getValue("count").jsonPrimitive.int)
    }
    root["productViews"]?.jsonObject?.forEach { (pid, n) -> org.productViews[org.product(pid).id] = n.jsonPrimitive.int }
    return org
}
