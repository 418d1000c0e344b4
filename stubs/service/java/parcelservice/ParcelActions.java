// Stands in for the parcel-forwarding service the app talks to: a test stand-in, not the real service.
package parcelservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import parcelservice.StubService.Call;
import parcelservice.StubService.Fail;

/** Parcels, Archive, Rates and Declaration actions. */
final class ParcelActions {

    private ParcelActions() {
    }

    // ---- lists ----------------------------------------------------------------------------

    /** Parcels/get (Status, Page): top-level, not archived, by id; 1 empty status, 2 unknown status, 3 invalid page. */
    static JsonObject list(Store s, Call c) {
        String status = c.p("Status");
        if (status.isEmpty()) throw new Fail(1, "Не указан статус");
        if (!Store.STATUSES.contains(status)) throw new Fail(2, "Неверный статус");
        int page = c.page(3);
        List<Store.Parcel> all = s.data.parcels.stream()
                .filter(p -> p.user_id.equals(c.user.id) && p.root_id.equals("0") && !p.archived && p.status.equals(status))
                .sorted(Comparator.comparingInt(p -> Integer.parseInt(p.id))).collect(Collectors.toList());
        return Store.paged("Parcels", all, page, Store.PAGE_SIZE, s::parcelRow);
    }

    /** Archive/get (Page): the archived top-level parcels, by id; 1 invalid page. */
    static JsonObject archiveList(Store s, Call c) {
        int page = c.page(1);
        List<Store.Parcel> all = s.data.parcels.stream()
                .filter(p -> p.user_id.equals(c.user.id) && p.root_id.equals("0") && p.archived)
                .sorted(Comparator.comparingInt(p -> Integer.parseInt(p.id))).collect(Collectors.toList());
        return Store.paged("Archive", all, page, Store.PAGE_SIZE, s::parcelRow);
    }

    /** Parcels/getOne (ParcelID): 1 empty id, 2 not found. Also the user's addresses and the parcel's rates. */
    static JsonObject getOne(Store s, Call c) {
        Store.Parcel p = find(s, c);
        JsonObject r = new JsonObject();
        r.add("Parcel", s.parcelFull(p));
        JsonArray addresses = new JsonArray();
        for (Store.Address a : s.addresses(c.user)) addresses.add(s.addressJson(a));
        r.add("Address", addresses);
        Store.Address a = s.anyAddress(p.address_id);
        JsonArray rates = new JsonArray();
        for (Store.Rate rate : s.rates(p.warehouse_id, a == null ? null : a.country_id)) rates.add(Store.rateJson(rate));
        r.add("Rates", rates);
        return r;
    }

    // ---- add / edit / delete --------------------------------------------------------------

    /**
     * Parcels/add: 1 warehouse empty, 2 name empty, 3 shop empty, 4 track empty, 5 warehouse invalid,
     * 6 rate invalid, 7 address invalid, 8 rate not for that warehouse and country, 9 track already registered.
     */
    static JsonObject add(Store s, Call c) {
        String warehouse = c.required("WarehouseID", 1, "Не указан склад");
        String name = c.required("Name", 2, "Не указано название посылки");
        String shop = c.required("Shop", 3, "Не указан магазин");
        String track = c.required("Track", 4, "Не указан трек-номер");
        if (!Store.WAREHOUSES.contains(warehouse)) throw new Fail(5, "Неверный склад");
        boolean asIs = c.p("SendAsIs").equals("YES");
        if (asIs) checkAddressAndRate(s, c, warehouse, 7, 6, 8);
        boolean taken = s.data.parcels.stream()
                .anyMatch(p -> p.user_id.equals(c.user.id) && p.incoming_track.equalsIgnoreCase(track));
        if (taken) throw new Fail(9, "Посылка с таким трек-номером уже зарегистрирована");

        Store.Parcel p = new Store.Parcel();
        p.id = s.nextId("parcels", s.data.parcels, x -> x.id);
        p.user_id = c.user.id;
        p.create_date = Store.now();
        apply(c, p, warehouse, name, shop, track, asIs);
        s.data.parcels.add(p);
        JsonObject r = new JsonObject();
        r.addProperty("ParcelID", p.id);
        return r;
    }

    /**
     * Parcels/edit: 1 id empty, 2 warehouse empty, 3 name empty, 4 shop empty, 5 track empty, 6 not found,
     * 7 not WAITING, 8 warehouse invalid, 9 rate invalid, 10 address invalid, 11 rate not for that country.
     */
    static JsonObject edit(Store s, Call c) {
        String id = c.id("ParcelID");
        if (id.isEmpty()) throw new Fail(1, "Не указана посылка");
        String warehouse = c.required("WarehouseID", 2, "Не указан склад");
        String name = c.required("Name", 3, "Не указано название посылки");
        String shop = c.required("Shop", 4, "Не указан магазин");
        String track = c.required("Track", 5, "Не указан трек-номер");
        Store.Parcel p = s.parcel(c.user, id);
        if (p == null) throw new Fail(6, "Посылка не найдена");
        if (!p.status.equals("WAITING") || p.archived) throw new Fail(7, "Посылку в этом статусе нельзя изменить");
        if (!Store.WAREHOUSES.contains(warehouse)) throw new Fail(8, "Неверный склад");
        boolean asIs = c.p("SendAsIs").equals("YES");
        if (asIs) checkAddressAndRate(s, c, warehouse, 10, 9, 11);
        apply(c, p, warehouse, name, shop, track, asIs);
        JsonObject r = new JsonObject();
        r.addProperty("ParcelID", p.id);
        return r;
    }

    private static void checkAddressAndRate(Store s, Call c, String warehouse, int badAddress, int badRate, int badPair) {
        Store.Address a = s.address(c.user, c.id("AddressID"));
        if (a == null) throw new Fail(badAddress, "Неверный адрес");
        Store.Rate rate = s.rate(c.id("RateID"));
        if (rate == null) throw new Fail(badRate, "Неверный тариф");
        if (!rate.warehouses.contains(warehouse) || !rate.countries.contains(a.country_id)) {
            throw new Fail(badPair, "Тариф недоступен для этой страны");
        }
    }

    private static void apply(Call c, Store.Parcel p, String warehouse, String name, String shop, String track, boolean asIs) {
        p.warehouse_id = warehouse;
        p.name = name;
        p.shop = shop;
        p.incoming_track = track;
        p.comment = c.p("Comment");
        // Sending as is excludes the photo and invoice services, as the app's form does.
        p.parcel_type = asIs ? "MF" : "SIMPLE";
        p.make_photo = !asIs && c.p("MakePhoto").equals("YES") ? "YES" : "NO";
        p.check_invoice = !asIs && c.p("CheckInvoice").equals("YES") ? "YES" : "NO";
        p.address_id = asIs ? c.id("AddressID") : "0";
        p.rate_id = asIs ? c.id("RateID") : "0";
        p.change_date = Store.now();
    }

    /** Parcels/delete (ParcelID): 1 empty, 2 not found, 3 not WAITING. */
    static JsonObject delete(Store s, Call c) {
        Store.Parcel p = find(s, c);
        if (!p.status.equals("WAITING") || p.archived) throw new Fail(3, "Удалить можно только ожидаемую посылку");
        s.data.parcels.remove(p);
        s.data.products.removeIf(x -> x.parcel_id.equals(p.id));
        return idResult(p);
    }

    // ---- merge / divide -------------------------------------------------------------------

    /**
     * Parcels/merge (PID[0], PID[1], ...): 1 fewer than two parcels, 2 one not found, 3 one not a top-level
     * ON_WAREHOUSE parcel, 4 one already merged, 5 different warehouses. Answers the new parent's ParcelID.
     */
    static JsonObject merge(Store s, Call c) {
        List<Store.Parcel> parts = new ArrayList<>();
        for (int i = 0; c.params.containsKey("PID[" + i + "]"); i++) {
            String id = c.id("PID[" + i + "]");
            Store.Parcel p = s.parcel(c.user, id);
            if (p == null) throw new Fail(2, "Посылка #" + id + " не найдена");
            if (!parts.contains(p)) parts.add(p);
        }
        if (parts.size() < 2) throw new Fail(1, "Для объединения нужно выбрать не меньше двух посылок");
        for (Store.Parcel p : parts) {
            if (!p.status.equals("ON_WAREHOUSE") || !p.root_id.equals("0") || p.archived) {
                throw new Fail(3, "Посылка #" + p.id + " не находится на складе");
            }
            if (!s.children(p).isEmpty()) throw new Fail(4, "Посылка #" + p.id + " уже объединённая");
            if (!p.warehouse_id.equals(parts.get(0).warehouse_id)) throw new Fail(5, "Посылки на разных складах");
        }
        Store.Parcel parent = new Store.Parcel();
        parent.id = s.nextId("parcels", s.data.parcels, x -> x.id);
        parent.user_id = c.user.id;
        parent.name = "Сборная посылка";
        parent.warehouse_id = parts.get(0).warehouse_id;
        parent.status = "ON_WAREHOUSE";
        parent.create_date = parent.change_date = Store.now();
        BigDecimal weight = BigDecimal.ZERO, volume = BigDecimal.ZERO;
        for (Store.Parcel p : parts) {
            weight = weight.add(orZero(p.weight));
            volume = volume.add(orZero(p.volume_weight));
            p.root_id = parent.id;
            p.change_date = parent.change_date;
        }
        parent.weight = Store.num(weight);
        parent.volume_weight = Store.num(volume);
        s.data.parcels.add(parent);
        return idResult(parent);
    }

    /** Parcels/divide (ParcelID): 1 empty, 2 not found, 3 not a merged parcel, 4 not ON_WAREHOUSE. */
    static JsonObject divide(Store s, Call c) {
        Store.Parcel parent = find(s, c);
        List<Store.Parcel> kids = s.children(parent);
        if (kids.isEmpty()) throw new Fail(3, "Посылка не объединённая");
        if (!parent.status.equals("ON_WAREHOUSE")) throw new Fail(4, "Разделить можно только посылку на складе");
        for (Store.Parcel k : kids) {
            k.root_id = "0";
            k.change_date = Store.now();
        }
        // Products declared on the parent itself stay declared, on its first part.
        for (Store.Product x : s.data.products) {
            if (x.parcel_id.equals(parent.id)) x.parcel_id = kids.get(0).id;
        }
        s.data.parcels.remove(parent);
        JsonObject r = idResult(parent);
        JsonArray ids = new JsonArray();
        for (Store.Parcel k : kids) ids.add(k.id);
        r.add("Children", ids);
        return r;
    }

    // ---- send / pay / confirm / archive ---------------------------------------------------

    /**
     * Parcels/send (ParcelID, AddressID, RateID, RemoveTrash, AddPackage, InternalPackage): 1 id empty,
     * 2 not found, 3 not a top-level ON_WAREHOUSE parcel, 4 address empty, 5 address invalid, 6 rate invalid
     * (unknown, or not from this warehouse to this country), 7 declaration empty.
     */
    static JsonObject send(Store s, Call c) {
        Store.Parcel p = find(s, c);
        if (!p.status.equals("ON_WAREHOUSE") || !p.root_id.equals("0") || p.archived) {
            throw new Fail(3, "Отправить можно только посылку на складе");
        }
        String addressId = c.id("AddressID");
        if (addressId.isEmpty()) throw new Fail(4, "Не указан адрес");
        Store.Address a = s.address(c.user, addressId);
        if (a == null) throw new Fail(5, "Неверный адрес");
        Store.Rate rate = s.rate(c.id("RateID"));
        if (rate == null || !rate.warehouses.contains(p.warehouse_id) || !rate.countries.contains(a.country_id)) {
            throw new Fail(6, "Неверный тариф");
        }
        if (s.declaration(p).isEmpty()) throw new Fail(7, "Декларация посылки пуста");
        p.address_id = a.address_id;
        p.rate_id = rate.id;
        p.remove_trash = yesNo(c.p("RemoveTrash"));
        p.add_package = yesNo(c.p("AddPackage"));
        p.internal_package = yesNo(c.p("InternalPackage"));
        moveTo(s, p, "READY_TO_SEND");
        return idResult(p);
    }

    /**
     * Parcels/pay (ParcelID): 1 empty, 2 not found, 3 wrong status, 4 no price, 5 already paid,
     * 6 balance too low, 7 payment failed (an unreadable price). Writes an OUT payment.
     */
    static JsonObject pay(Store s, Call c) {
        Store.Parcel p = find(s, c);
        if (List.of("PARCEL_PAID", "SENT", "DELIVERED").contains(p.status)) throw new Fail(5, "Посылка уже оплачена");
        if (!p.status.equals("WAITING_FOR_DELIVERY_PAY")) throw new Fail(3, "Посылка не ожидает оплаты");
        String total = p.price == null ? "" : p.price.getOrDefault("TotalCost", "");
        if (total.isEmpty() || total.equals("0")) throw new Fail(4, "Стоимость доставки ещё не рассчитана");
        BigDecimal amount = Store.dec(total), balance = Store.dec(c.user.balance);
        if (amount == null || balance == null || amount.signum() <= 0) throw new Fail(7, "Ошибка при проведении платежа");
        if (balance.compareTo(amount) < 0) throw new Fail(6, "Недостаточно средств на балансе");
        c.user.balance = Store.money(balance.subtract(amount));
        Store.Payment pay = new Store.Payment();
        pay.payment_id = s.nextId("payments", s.data.payments, x -> x.payment_id);
        pay.user_id = c.user.id;
        pay.amount = Store.money(amount);
        pay.direction = "OUT";
        pay.description = "Оплата доставки посылки #" + p.id;
        pay.date = Store.now();
        s.data.payments.add(pay);
        moveTo(s, p, "PARCEL_PAID");
        JsonObject r = idResult(p);
        r.addProperty("PaymentID", pay.payment_id);
        r.addProperty("Balance", c.user.balance);
        return r;
    }

    /** Parcels/confirm (ParcelID): 1 empty, 2 not found, 3 not SENT. */
    static JsonObject confirm(Store s, Call c) {
        Store.Parcel p = find(s, c);
        if (!p.status.equals("SENT")) throw new Fail(3, "Подтвердить можно только отправленную посылку");
        moveTo(s, p, "DELIVERED");
        return idResult(p);
    }

    /** Archive/add (ParcelID): 1 empty, 2 not found, 3 not DELIVERED or already archived. */
    static JsonObject archiveAdd(Store s, Call c) {
        Store.Parcel p = find(s, c);
        if (!p.status.equals("DELIVERED") || p.archived) throw new Fail(3, "В архив можно перенести только доставленную посылку");
        p.archived = true;
        p.change_date = Store.now();
        return idResult(p);
    }

    // ---- rates ----------------------------------------------------------------------------

    /**
     * Rates/get (AddressID with WarehouseID or ParcelID): 1 address empty, 2 warehouse missing (no valid
     * WarehouseID and no parcel of the user), 3 address not found, 4 no rate from there to that country.
     */
    static JsonObject rates(Store s, Call c) {
        String addressId = c.id("AddressID");
        if (addressId.isEmpty()) throw new Fail(1, "Не указан адрес");
        String warehouse = c.p("WarehouseID");
        if (!Store.WAREHOUSES.contains(warehouse)) {
            Store.Parcel p = c.id("ParcelID").isEmpty() ? null : s.parcel(c.user, c.id("ParcelID"));
            if (p == null) throw new Fail(2, "Не указан склад");
            warehouse = p.warehouse_id;
        }
        Store.Address a = s.address(c.user, addressId);
        if (a == null) throw new Fail(3, "Адрес не найден");
        List<Store.Rate> found = s.rates(warehouse, a.country_id);
        if (found.isEmpty()) throw new Fail(4, "Нет тарифов доставки в страну этого адреса");
        JsonArray list = new JsonArray();
        for (Store.Rate r : found) list.add(Store.rateJson(r));
        JsonObject r = new JsonObject();
        r.add("Rates", list);
        return r;
    }

    // ---- declaration ----------------------------------------------------------------------

    /** Declaration/get (ParcelID): 1 empty, 2 not found. Lists a merged parcel's parts' products too. */
    static JsonObject declaration(Store s, Call c) {
        Store.Parcel p = find(s, c);
        JsonObject r = new JsonObject();
        r.addProperty("ParcelID", p.id);
        r.add("Declaration", Store.jsonList(s.declaration(p)));
        r.add("Total", s.totals(p));
        return r;
    }

    /** Declaration/getOne (ProductID, ParcelID): 1, 2 as for the parcel, 4 product id empty, 5 not found. */
    static JsonObject product(Store s, Call c) {
        Store.Parcel p = find(s, c);
        JsonObject r = new JsonObject();
        r.add("Product", Store.json(productOf(s, c, p)));
        return r;
    }

    /**
     * Declaration/add (Description, Invoice, Quantity, Weight, Price, ParcelID): 1 parcel id empty, 2 not found,
     * 3 declaration closed (only WAITING and ON_WAREHOUSE), 6 description empty, 7 quantity, 8 weight, 9 price invalid.
     */
    static JsonObject productAdd(Store s, Call c) {
        Store.Parcel p = editable(s, c);
        Store.Product x = new Store.Product();
        fill(c, x);
        x.id = s.nextId("products", s.data.products, y -> y.id);
        x.parcel_id = p.id;
        s.data.products.add(x);
        return productResult(s, p, x);
    }

    /** Declaration/edit: as add, plus 4 product id empty, 5 product not found. */
    static JsonObject productEdit(Store s, Call c) {
        Store.Parcel p = editable(s, c);
        Store.Product x = productOf(s, c, p);
        Store.Product draft = new Store.Product();
        fill(c, draft);
        x.description = draft.description;
        x.invoice = draft.invoice;
        x.quantity = draft.quantity;
        x.weight = draft.weight;
        x.price = draft.price;
        return productResult(s, p, x);
    }

    /** Declaration/delete (ProductID, ParcelID): 1, 2, 3 as for add, 4 product id empty, 5 not found. */
    static JsonObject productDelete(Store s, Call c) {
        Store.Parcel p = editable(s, c);
        Store.Product x = productOf(s, c, p);
        s.data.products.remove(x);
        return productResult(s, p, x);
    }

    private static Store.Parcel editable(Store s, Call c) {
        Store.Parcel p = find(s, c);
        if (p.archived || !(p.status.equals("WAITING") || p.status.equals("ON_WAREHOUSE"))) {
            throw new Fail(3, "Декларацию посылки в этом статусе изменить нельзя");
        }
        return p;
    }

    private static Store.Product productOf(Store s, Call c, Store.Parcel p) {
        String id = c.id("ProductID");
        if (id.isEmpty()) throw new Fail(4, "Не указан товар");
        Store.Product x = s.product(id);
        if (x == null || !s.declaration(p).contains(x)) throw new Fail(5, "Товар не найден");
        return x;
    }

    private static void fill(Call c, Store.Product x) {
        x.description = c.required("Description", 6, "Не указано описание товара");
        x.invoice = c.p("Invoice");
        BigDecimal quantity = Store.dec(c.p("Quantity"));
        if (quantity == null || quantity.signum() <= 0 || quantity.stripTrailingZeros().scale() > 0) {
            throw new Fail(7, "Неверное количество");
        }
        BigDecimal weight = Store.dec(c.p("Weight"));
        if (weight == null || weight.signum() <= 0) throw new Fail(8, "Неверный вес");
        BigDecimal price = Store.dec(c.p("Price"));
        if (price == null || price.signum() < 0) throw new Fail(9, "Неверная цена");
        x.quantity = Store.num(quantity);
        x.weight = Store.num(weight);
        x.price = Store.num(price);
    }

    private static JsonObject productResult(Store s, Store.Parcel p, Store.Product x) {
        JsonObject r = new JsonObject();
        r.addProperty("ParcelID", p.id);
        r.addProperty("ProductID", x.id);
        r.add("Declaration", s.totals(p));
        return r;
    }

    // ---- helpers --------------------------------------------------------------------------

    /** The user's parcel named by ParcelID: 1 empty, 2 not found. */
    private static Store.Parcel find(Store s, Call c) {
        String id = c.id("ParcelID");
        if (id.isEmpty()) throw new Fail(1, "Не указана посылка");
        Store.Parcel p = s.parcel(c.user, id);
        if (p == null) throw new Fail(2, "Посылка не найдена");
        return p;
    }

    /** Sets a parcel's status; the parts of a merged parcel travel with it. */
    private static void moveTo(Store s, Store.Parcel p, String status) {
        String now = Store.now();
        p.status = status;
        p.change_date = now;
        for (Store.Parcel k : s.children(p)) {
            k.status = status;
            k.change_date = now;
        }
    }

    private static JsonObject idResult(Store.Parcel p) {
        JsonObject r = new JsonObject();
        r.addProperty("ParcelID", p.id);
        r.addProperty("Status", p.status);
        return r;
    }

    private static String yesNo(String v) {
        return v.equals("YES") ? "YES" : "NO";
    }

    private static BigDecimal orZero(String v) {
        BigDecimal d = Store.dec(v);
        return d == null ? BigDecimal.ZERO : d;
    }
}
