/*
 * Tests LocationConfig as a lookup of option lists and server settings. A fresh instance answers
 * from bundled defaults. parseConfig then adds prices, ticker texts and grouped values from the
 * info_config object in the seed file. When a group is missing, the parse is expected to keep what
 * came before it and store nothing after it. One test drives the private geocode callback by
 * reflection and waits for the district list it loads.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cydero.seeklove2.bean.Consume;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** The dictionary: the bundled option lists and the info_config the session answer carries. */
public class LocationConfigTest extends AppTestCase {

    /**
     * The path resolves against the working directory. Each call parses the file afresh, so a test
     * may edit the object it gets.
     */
    private static JSONObject infoConfig() throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        return new JSONObject(seed).getJSONObject("info_config");
    }

    @Test
    public void infoConfigGivesPricesScrollTextsAndGeoLimits() throws Exception {
        LocationConfig config = new LocationConfig();
        // No VIP prices exist before parseConfig, yet limit_geo/tag already reads "1" from the
        // defaults.
        assertNull(config.getVipConsumes());
        assertEquals("1", config.getConfigValue("limit_geo", "tag"));

        config.parseConfig(infoConfig());
        List<Consume> vip = config.getVipConsumes();
        assertEquals(3, vip.size());
        assertEquals("月度VIP", vip.get(1).getTitle());
        assertEquals("50", vip.get(1).getDiscount_price());
        assertEquals(2, config.getGiftConsumes().size());
        assertEquals("[昵称]刚刚开通了月度VIP", config.getScrollTexts().get(0));
        assertEquals("购物;公园", config.getConfigValue("limit_geo", "poitype"));
        assertEquals("60", config.getConfigValue("hit_rate", "say_hello"));
        assertEquals("1", config.getConfigValue("limit_register", "woman"));
    }

    @Test
    public void aMissingGroupKeepsTheGroupsBeforeItAndStoresNoPrices() throws Exception {
        JSONObject partial = infoConfig();
        // With limit_geo gone, hit_rate, read before it, keeps its seed value. VIP prices and
        // ticker texts stay null, and limit_geo falls back to its default.
        partial.remove("limit_geo");
        LocationConfig config = new LocationConfig();
        config.parseConfig(partial);
        assertEquals("30", config.getConfigValue("hit_rate", "interval_time"));
        assertEquals("1", config.getConfigValue("limit_geo", "tag"));
        assertNull(config.getVipConsumes());
        assertNull(config.getScrollTexts());
    }

    /** A nearby place that lacks a field is kept, and the city's districts are still asked for. */
    @Test
    public void aPlaceLackingAFieldStillBringsItsCitysDistricts() throws Exception {
        final LocationConfig config = new LocationConfig();
        JSONObject geo = new JSONObject("{result:{addressComponent:{province:浙江省,city:杭州市,district:西湖区},"
                + "pois:[{name:西湖,poiType:公园,distance:300}]}}");
        // The callback is private, so it is called by reflection with true and a hand-built
        // answer. The answer is written as unquoted JSON, which org.json accepts.
        ReflectionHelpers.callInstanceMethod(config, "onGeocodeResponse", ClassParameter.from(boolean.class, true),
                ClassParameter.from(JSONObject.class, geo));
        // The district list fills asynchronously, so the test polls until a district other than
        // the one in the answer appears.
        await(() -> config.getAddressList().contains("上城区"));
    }

    @Test
    public void bundledOptionsAndRanges() {
        LocationConfig config = new LocationConfig();
        String[] ages = config.getRangeOptions("age");
        assertEquals("18 岁", ages[0]);
        assertEquals("60 岁", ages[ages.length - 1]);
        // Index 60 of the height range is "200 cm". stripUnit drops the unit and the space before
        // it, so "170 cm" becomes "170".
        assertEquals("200 cm", config.getRangeOptions("height")[60]);
        assertEquals("170", config.stripUnit("height", "170 cm"));
        assertEquals("25", config.stripUnit("age", "25 岁"));
        String[] incomes = config.getOptionKeys("income");
        assertEquals("3", config.getConfigValue("income", incomes[2]));
        assertEquals(Arrays.asList("男", "女"), Arrays.asList(config.getOptionKeys("gender")));
        // An option not in the income list falls back to "1" rather than null.
        assertEquals("1", config.getConfigValue("income", "no such option"));
    }
}
