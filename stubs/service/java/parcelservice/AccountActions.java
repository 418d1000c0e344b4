// Stands in for the parcel-forwarding service the app talks to: a test stand-in, not the real service.
package parcelservice;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import parcelservice.StubService.Call;
import parcelservice.StubService.Fail;

/** Auth, Reg, Billing, News, Address and Geo actions. */
final class AccountActions {

    private static final Pattern EMAIL = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    private AccountActions() {
    }

    // ---- Auth / Reg -----------------------------------------------------------------------

    /** Auth/check (UserID, Token): 1 empty, 2 no such session. */
    static JsonObject check(Store s, Call c) {
        String id = c.p("UserID"), token = c.p("Token");
        if (id.isEmpty() || token.isEmpty() || id.equals("0") || token.equals("0")) {
            throw new Fail(1, "Не передан пользователь или ключ сессии");
        }
        Store.User u = s.sessionUser(id, token);
        if (u == null || !u.status.equals("ACTIVE")) throw new Fail(2, "Сессия не найдена");
        JsonObject r = new JsonObject();
        r.add("User", Store.userJson(u));
        r.addProperty("Check", "OK");
        return r;
    }

    /** Auth/login (Login, Pass): 1 empty, 2 not found or wrong password, 3 not activated, 4 banned. */
    static JsonObject login(Store s, Call c) {
        String login = c.p("Login"), pass = c.params.getOrDefault("Pass", "");
        if (login.isEmpty() || pass.isEmpty()) throw new Fail(1, "Не указан логин или пароль");
        Store.User u = s.userByLogin(login);
        if (u == null || !u.password.equals(pass)) throw new Fail(2, "Пользователь не найден");
        if (u.status.equals("NOT_ACTIVATED")) throw new Fail(3, "Пользователь не активирован");
        if (u.status.equals("BANNED")) throw new Fail(4, "Пользователь заблокирован");
        JsonObject r = Store.userJson(u);
        r.addProperty("Token", s.newSession(u));
        return r;
    }

    /** Reg/reg (Email, Pass): 1 empty, 2 invalid email, 3 empty password, 4 user exists. */
    static JsonObject register(Store s, Call c) {
        String email = c.p("Email"), pass = c.params.getOrDefault("Pass", "");
        if (email.isEmpty()) throw new Fail(1, "Не указан email");
        if (!EMAIL.matcher(email).matches()) throw new Fail(2, "Неверный email");
        if (pass.isEmpty()) throw new Fail(3, "Не указан пароль");
        if (s.userByLogin(email) != null) throw new Fail(4, "Пользователь уже существует");
        Store.User u = new Store.User();
        u.id = s.nextId("users", s.data.users, x -> x.id);
        u.login = email;
        u.email = email;
        u.password = pass;
        s.data.users.add(u);
        JsonObject r = Store.userJson(u);
        r.addProperty("Token", s.newSession(u));
        return r;
    }

    // ---- Billing / News -------------------------------------------------------------------

    /** Billing/history (Page): the user's payments, newest first; 1 invalid page. */
    static JsonObject billing(Store s, Call c) {
        int page = c.page(1);
        List<Store.Payment> all = s.data.payments.stream().filter(p -> p.user_id.equals(c.user.id))
                .sorted(Comparator.comparing((Store.Payment p) -> p.date)
                        .thenComparing(p -> Integer.parseInt(p.payment_id)).reversed())
                .collect(Collectors.toList());
        JsonObject r = Store.paged("Payments", all, page, Store.PAGE_SIZE, Store::json);
        r.addProperty("Balance", c.user.balance);
        return r;
    }

    /** News/get (Page): newest first; 1 invalid page. */
    static JsonObject news(Store s, Call c) {
        int page = c.page(1);
        List<Store.News> all = s.data.news.stream()
                .sorted(Comparator.comparingInt((Store.News n) -> Integer.parseInt(n.ID)).reversed())
                .collect(Collectors.toList());
        return Store.paged("News", all, page, Store.PAGE_SIZE, Store::json);
    }

    // ---- Address --------------------------------------------------------------------------

    /** Address/get (Page, or NoLimit=YES): 1 invalid page. */
    static JsonObject addresses(Store s, Call c) {
        List<Store.Address> all = s.addresses(c.user);
        boolean noLimit = c.p("NoLimit").equalsIgnoreCase("YES");
        int page = noLimit ? 1 : c.page(1);
        int size = noLimit ? Math.max(all.size(), 1) : Store.PAGE_SIZE;
        return Store.paged("Addresses", all, page, size, s::addressJson);
    }

    /** Address/getOne (AddressID): 1 empty id, 2 not found. */
    static JsonObject addressOne(Store s, Call c) {
        Store.Address a = ownAddress(s, c);
        JsonObject r = new JsonObject();
        r.add("Address", s.addressJson(a));
        r.add("Countries", Store.jsonList(s.data.countries));
        r.add("Regions", Store.jsonList(s.regions(a.country_id)));
        r.add("Cities", Store.jsonList(s.cities(a.region_id)));
        return r;
    }

    /** Address/add: the field errors of {@link #fill}. */
    static JsonObject addressAdd(Store s, Call c) {
        Store.Address a = new Store.Address();
        fill(s, c, a);
        a.address_id = s.nextId("addresses", s.data.addresses, x -> x.address_id);
        a.user_id = c.user.id;
        s.data.addresses.add(a);
        return addressResult(a);
    }

    /** Address/edit: 11 empty AddressID, 12 not found, then the field errors of {@link #fill}. */
    static JsonObject addressEdit(Store s, Call c) {
        String id = c.id("AddressID");
        if (id.isEmpty()) throw new Fail(11, "Не указан адрес");
        Store.Address a = s.address(c.user, id);
        if (a == null) throw new Fail(12, "Адрес не найден");
        Store.Address draft = new Store.Address();
        fill(s, c, draft);
        draft.address_id = a.address_id;
        draft.user_id = a.user_id;
        s.data.addresses.set(s.data.addresses.indexOf(a), draft);
        return addressResult(a);
    }

    /** Address/delete (AddressID): 1 empty id, 2 not found. */
    static JsonObject addressDelete(Store s, Call c) {
        Store.Address a = ownAddress(s, c);
        a.deleted = true;
        return addressResult(a);
    }

    private static JsonObject addressResult(Store.Address a) {
        JsonObject r = new JsonObject();
        r.addProperty("AddressID", a.address_id);
        return r;
    }

    private static Store.Address ownAddress(Store s, Call c) {
        String id = c.id("AddressID");
        if (id.isEmpty()) throw new Fail(1, "Не указан адрес");
        Store.Address a = s.address(c.user, id);
        if (a == null) throw new Fail(2, "Адрес не найден");
        return a;
    }

    /**
     * Checks the address form into {@code a}: 1 first name, 2 second name, 3 third name empty;
     * 4 country, 5 region, 6 city missing or not matching; 7 street, 8 house, 9 zip, 10 phone empty.
     */
    private static void fill(Store s, Call c, Store.Address a) {
        a.first_name = c.required("FirstName", 1, "Не указано имя");
        a.second_name = c.required("SecondName", 2, "Не указана фамилия");
        a.third_name = c.required("ThirdName", 3, "Не указано отчество");
        a.country_id = c.id("CountryID");
        if (s.country(a.country_id) == null) throw new Fail(4, "Неверная страна");
        a.region_id = c.id("RegionID");
        Store.Region region = s.region(a.region_id);
        if (region == null || !region.country_id.equals(a.country_id)) throw new Fail(5, "Неверный регион");
        a.city_id = c.id("CityID");
        Store.City city = s.city(a.city_id);
        if (city == null || !city.region_id.equals(a.region_id)) throw new Fail(6, "Неверный город");
        a.street = c.required("Street", 7, "Не указана улица");
        a.house = c.required("House", 8, "Не указан дом");
        a.zip = c.required("Zip", 9, "Не указан индекс");
        a.phone = c.required("Phone", 10, "Не указан телефон");
        a.corp = c.p("Corp");
        a.flat = c.p("Flat");
        a.pass_series = c.p("PassSeries");
        a.pass_number = c.p("PassNumber");
        a.pass_date = c.p("PassDate");
        a.pass_place = c.p("PassPlace");
    }

    // ---- Geo ------------------------------------------------------------------------------

    static JsonObject countries(Store s, Call c) {
        JsonObject r = new JsonObject();
        r.add("Countries", Store.jsonList(s.data.countries));
        return r;
    }

    /** Geo/regions (CountryID): 1 empty, 2 no such country. */
    static JsonObject regions(Store s, Call c) {
        String country = c.id("CountryID");
        if (country.isEmpty()) throw new Fail(1, "Не указана страна");
        if (s.country(country) == null) throw new Fail(2, "Страна не найдена");
        JsonObject r = new JsonObject();
        r.add("Regions", Store.jsonList(s.regions(country)));
        return r;
    }

    /** Geo/cities (CountryID, RegionID): 1 empty country, 2 no such country, 3 empty region, 4 no such region in it. */
    static JsonObject cities(Store s, Call c) {
        String country = c.id("CountryID"), region = c.id("RegionID");
        if (country.isEmpty()) throw new Fail(1, "Не указана страна");
        if (s.country(country) == null) throw new Fail(2, "Страна не найдена");
        if (region.isEmpty()) throw new Fail(3, "Не указан регион");
        Store.Region r0 = s.region(region);
        if (r0 == null || !r0.country_id.equals(country)) throw new Fail(4, "Регион не найден");
        JsonObject r = new JsonObject();
        r.add("Cities", Store.jsonList(s.cities(region)));
        return r;
    }
}
