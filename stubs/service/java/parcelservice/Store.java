// Stands in for the parcel-forwarding service the app talks to: a test stand-in, not the real service.
package parcelservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The in-memory data of the stand-in, loaded from the seed file; nothing is written back. */
final class Store {

    static final List<String> STATUSES = List.of("WAITING", "ON_WAREHOUSE", "READY_TO_SEND", "ON_PACKAGING",
            "PACKED", "WAITING_FOR_DELIVERY_PAY", "PARCEL_PAID", "SENT", "DELIVERED");
    static final List<String> WAREHOUSES = List.of("1", "2", "3", "4");
    static final int PAGE_SIZE = 10;
    private static final Gson GSON = new Gson();

    static final class User {
        String id, login, email, password, name = "", balance = "0", status = "ACTIVE", token;
    }

    static final class Country { String country_id, title_ru; }

    static final class Region { String region_id, country_id, title_ru; }

    static final class City { String city_id, region_id, title_ru; }

    static final class Rate {
        String id, name, code, description = "";
        List<String> warehouses = new ArrayList<>(), countries = new ArrayList<>();
    }

    static final class Address {
        String address_id, user_id, first_name = "", second_name = "", third_name = "", country_id = "",
                region_id = "", city_id = "", zip = "", phone = "", street = "", house = "", corp = "", flat = "",
                pass_series = "", pass_number = "", pass_date = "", pass_place = "";
        boolean deleted;
    }

    static final class Parcel {
        String id, user_id, root_id = "0", name = "", shop = "", incoming_track = "", outgoing_track = "",
                warehouse_id = "1", weight = "0", volume_weight = "0", status = "WAITING", parcel_type = "SIMPLE",
                comment = "", create_date = "", change_date = "", make_photo = "NO", check_invoice = "NO",
                address_id = "0", rate_id = "0", remove_trash = "NO", add_package = "NO", internal_package = "NO";
        Map<String, String> price;
        boolean archived;
    }

    static final class Product {
        String id, parcel_id, description = "", invoice = "", quantity = "1", weight = "0", price = "0";
    }

    static final class Payment {
        String payment_id, user_id, amount, direction, description = "", status = "DONE", date;
    }

    static final class News { String ID, Title, Short; }

    static final class Seed {
        List<User> users = new ArrayList<>();
        List<Country> countries = new ArrayList<>();
        List<Region> regions = new ArrayList<>();
        List<City> cities = new ArrayList<>();
        List<Rate> rates = new ArrayList<>();
        List<Address> addresses = new ArrayList<>();
        List<Parcel> parcels = new ArrayList<>();
        List<Product> products = new ArrayList<>();
        List<Payment> payments = new ArrayList<>();
        List<News> news = new ArrayList<>();
    }

    final Seed data;
    /** token -> user id. */
    final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store(Path seed) throws IOException {
        data = GSON.fromJson(Files.readString(seed, StandardCharsets.UTF_8), Seed.class);
        for (User u : data.users) {
            if (u.token != null && !u.token.isEmpty()) sessions.put(u.token, u.id);
        }
        for (Parcel p : data.parcels) {
            if (p.change_date.isEmpty()) p.change_date = p.create_date;
        }
    }

    // ---- sessions -------------------------------------------------------------------------

    String newSession(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        String token = sb.toString();
        sessions.put(token, u.id);
        return token;
    }

    User sessionUser(String userId, String token) {
        if (userId == null || token == null || userId.isEmpty() || token.isEmpty()) return null;
        String owner = sessions.get(token);
        return owner != null && owner.equals(userId) ? user(owner) : null;
    }

    // ---- lookups --------------------------------------------------------------------------

    User user(String id) {
        return data.users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    User userByLogin(String login) {
        return data.users.stream().filter(u -> login.equalsIgnoreCase(u.login) || login.equalsIgnoreCase(u.email))
                .findFirst().orElse(null);
    }

    Parcel parcel(User u, String id) {
        return data.parcels.stream().filter(p -> p.id.equals(id) && p.user_id.equals(u.id)).findFirst().orElse(null);
    }

    List<Parcel> children(Parcel parent) {
        return data.parcels.stream().filter(p -> p.root_id.equals(parent.id)).collect(Collectors.toList());
    }

    Address address(User u, String id) {
        return data.addresses.stream().filter(a -> !a.deleted && a.address_id.equals(id) && a.user_id.equals(u.id))
                .findFirst().orElse(null);
    }

    /** Any address by id, deleted or not: parcels keep pointing at the one they were sent to. */
    Address anyAddress(String id) {
        return data.addresses.stream().filter(a -> a.address_id.equals(id)).findFirst().orElse(null);
    }

    List<Address> addresses(User u) {
        return data.addresses.stream().filter(a -> !a.deleted && a.user_id.equals(u.id))
                .sorted(Comparator.comparingInt(a -> Integer.parseInt(a.address_id))).collect(Collectors.toList());
    }

    Rate rate(String id) {
        return data.rates.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null);
    }

    /** Rates a warehouse ships with to a country; a null country means every country. */
    List<Rate> rates(String warehouseId, String countryId) {
        return data.rates.stream().filter(r -> r.warehouses.contains(warehouseId)
                && (countryId == null || r.countries.contains(countryId))).collect(Collectors.toList());
    }

    Country country(String id) {
        return data.countries.stream().filter(c -> c.country_id.equals(id)).findFirst().orElse(null);
    }

    Region region(String id) {
        return data.regions.stream().filter(r -> r.region_id.equals(id)).findFirst().orElse(null);
    }

    City city(String id) {
        return data.cities.stream().filter(c -> c.city_id.equals(id)).findFirst().orElse(null);
    }

    List<Region> regions(String countryId) {
        return data.regions.stream().filter(r -> r.country_id.equals(countryId)).collect(Collectors.toList());
    }

    List<City> cities(String regionId) {
        return data.cities.stream().filter(c -> c.region_id.equals(regionId)).collect(Collectors.toList());
    }

    Product product(String id) {
        return data.products.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    /** The products declared for a parcel: its own, plus its children's when it is a merged one. */
    List<Product> declaration(Parcel p) {
        List<String> ids = new ArrayList<>();
        ids.add(p.id);
        for (Parcel c : children(p)) ids.add(c.id);
        return data.products.stream().filter(x -> ids.contains(x.parcel_id))
                .sorted(Comparator.comparingInt(x -> Integer.parseInt(x.id))).collect(Collectors.toList());
    }

    /** A fresh id of one kind: above every id in use and never handed out twice, even after a delete. */
    <T> String nextId(String kind, List<T> rows, Function<T, String> id) {
        int used = rows.stream().mapToInt(x -> Integer.parseInt(id.apply(x))).max().orElse(0);
        int next = Math.max(lastIds.getOrDefault(kind, 0), used) + 1;
        lastIds.put(kind, next);
        return Integer.toString(next);
    }

    // ---- helpers --------------------------------------------------------------------------

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A decimal from a form field ("," accepted as the point), or null when it is not one. */
    static BigDecimal dec(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return new BigDecimal(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A number as the app shows it: "0" for zero, otherwise without trailing zeros. */
    static String num(BigDecimal d) {
        return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    static String money(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * One page of {@code all} under {@code key}, with Empty ("YES" when there are no rows at all)
     * and Finished ("YES" on the last page); a page holds {@code size} rows.
     */
    static <T> JsonObject paged(String key, List<T> all, int page, int size, Function<T, JsonElement> view) {
        int from = Math.min((page - 1) * size, all.size());
        JsonArray list = new JsonArray();
        for (T row : all.subList(from, Math.min(from + size, all.size()))) list.add(view.apply(row));
        JsonObject r = new JsonObject();
        r.add(key, list);
        r.addProperty("Empty", all.isEmpty() ? "YES" : "NO");
        r.addProperty("Finished", (long) page * size >= all.size() ? "YES" : "NO");
        return r;
    }

    /** A record whose fields are all strings, under their own names. */
    static JsonObject json(Object record) {
        return GSON.toJsonTree(record).getAsJsonObject();
    }

    static <T> JsonArray jsonList(List<T> records) {
        JsonArray list = new JsonArray();
        for (T x : records) list.add(json(x));
        return list;
    }

    // ---- JSON views -----------------------------------------------------------------------

    JsonObject totals(Parcel p) {
        BigDecimal price = BigDecimal.ZERO, weight = BigDecimal.ZERO, quantity = BigDecimal.ZERO;
        for (Product x : declaration(p)) {
            BigDecimal q = dec(x.quantity);
            price = price.add(dec(x.price).multiply(q));
            weight = weight.add(dec(x.weight).multiply(q));
            quantity = quantity.add(q);
        }
        JsonObject o = new JsonObject();
        o.addProperty("Price", num(price));
        o.addProperty("Weight", num(weight));
        o.addProperty("Quantity", num(quantity));
        return o;
    }

    /** A parcel as Parcels/get, Archive/get and the child lists carry it. */
    JsonObject parcelRow(Parcel p) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", p.id);
        o.addProperty("RootID", p.root_id);
        o.addProperty("Name", p.name);
        o.addProperty("Shop", p.shop);
        o.addProperty("IncomingTrack", p.incoming_track);
        o.addProperty("OutgoingTrack", p.outgoing_track);
        o.addProperty("WarehouseID", p.warehouse_id);
        o.addProperty("Weight", p.weight);
        o.addProperty("VolumeWeight", p.volume_weight);
        o.addProperty("Status", p.status);
        o.addProperty("ParcelType", p.parcel_type);
        o.add("Declaration", totals(p));
        o.addProperty("Child", Integer.toString(children(p).size()));
        return o;
    }

    /** The full parcel of Parcels/getOne. */
    JsonObject parcelFull(Parcel p) {
        JsonObject o = parcelRow(p);
        o.addProperty("Comment", p.comment);
        o.addProperty("CreateDate", p.create_date);
        o.addProperty("ChangeDate", p.change_date);
        o.addProperty("Archived", p.archived ? "YES" : "NO");
        JsonObject service = new JsonObject();
        service.addProperty("MakePhoto", p.make_photo);
        service.addProperty("CheckInvoice", p.check_invoice);
        o.add("Service", service);
        JsonObject packing = new JsonObject();
        packing.addProperty("RemoveTrash", p.remove_trash);
        packing.addProperty("AddPackage", p.add_package);
        packing.addProperty("InternalPackage", p.internal_package);
        o.add("Packing", packing);

        Address a = anyAddress(p.address_id);
        if (a == null) a = new Address();
        Rate r = rate(p.rate_id);
        JsonObject addr = new JsonObject();
        addr.addProperty("AddressID", p.address_id);
        addr.addProperty("RateID", p.rate_id);
        addr.addProperty("Receiver", (a.second_name + " " + a.first_name + " " + a.third_name).trim());
        addr.addProperty("CountryName", countryName(a));
        addr.addProperty("RegionName", regionName(a));
        addr.addProperty("CityName", cityName(a));
        addr.addProperty("Zip", a.zip);
        addr.addProperty("Street", a.street);
        addr.addProperty("House", a.house);
        addr.addProperty("Corp", a.corp);
        addr.addProperty("Flat", a.flat);
        addr.addProperty("Phone", a.phone);
        addr.addProperty("RateTitle", r == null ? "" : r.name);
        o.add("Address", addr);

        if (p.price != null) {
            JsonObject price = new JsonObject();
            for (String k : List.of("RegisterCost", "PhotoCost", "InsuranceCost", "DeliveryCost",
                    "BankCommissionCost", "StorageCost", "TotalCost")) {
                price.addProperty(k, p.price.getOrDefault(k, "0"));
            }
            o.add("Price", price);
        }
        // ShowParcel shows its child card whenever "Child" is present, so the list is only
        // given for a merged parcel; the count stays in the rows of Parcels/get.
        List<Parcel> kids = children(p);
        if (kids.isEmpty()) {
            o.remove("Child");
        } else {
            JsonArray list = new JsonArray();
            for (Parcel c : kids) list.add(parcelRow(c));
            o.add("Child", list);
        }
        return o;
    }

    String countryName(Address a) {
        Country c = country(a.country_id);
        return c == null ? "" : c.title_ru;
    }

    String regionName(Address a) {
        Region r = region(a.region_id);
        return r == null ? "" : r.title_ru;
    }

    String cityName(Address a) {
        City c = city(a.city_id);
        return c == null ? "" : c.title_ru;
    }

    /** An address under its own field names, with the place names and the one-line address added. */
    JsonObject addressJson(Address a) {
        JsonObject o = json(a);
        o.addProperty("country_name", countryName(a));
        o.addProperty("region_name", regionName(a));
        o.addProperty("city_name", cityName(a));
        String line = a.street + " " + a.house + (a.corp.isEmpty() ? "" : "-" + a.corp) + (a.flat.isEmpty() ? "" : "-" + a.flat);
        o.addProperty("address", String.join(", ", countryName(a), regionName(a), cityName(a), a.zip, line.trim()));
        return o;
    }

    static JsonObject rateJson(Rate r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("name", r.name);
        o.addProperty("code", r.code);
        o.addProperty("description", r.description);
        return o;
    }

    static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", u.id);
        o.addProperty("Name", u.name);
        o.addProperty("Email", u.email);
        o.addProperty("Login", u.login);
        o.addProperty("Balance", u.balance);
        return o;
    }
}
