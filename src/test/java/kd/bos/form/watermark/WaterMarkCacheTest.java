package kd.bos.form.watermark;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.host.HostKit;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class WaterMarkCacheTest {

    private static final String TYPE = "t1_1001_waterMark";
    private static final String REF = "t1_1001_waterMarkRef";
    private static final String[] KEYS = {"waterMark_C1FI_A1GL_gl_voucher", "waterMark_C1FI_A1AR_ar_finarbill",
            "waterMark_C2HR_A2HS_hspm_employee"};

    private final DistributeSessionlessCache redis = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("");
    private final LocalMemoryCache local = CacheFactory.getCommonCacheFactory()
            .$getOrCreateLocalMemoryCache("t1_1001", "waterMark", new CacheConfigInfo());

    @Test
    void everyOpenAsksForTheWatermarkAndGetsTheLicenceMark() {
        String line = HostKit.line(HostKit.run(HostKit.forms(), "open bos_watermarkplugintest"), "watermark");
        WaterMark mark = WaterMarkCache.loadFromCache("gl_voucher");
        assertEquals(LicenseServiceHelper.getLicenseType(), mark.getText());
        assertEquals("1", mark.getType());
        assertEquals("watermark {\"addDownloadWatermark\":false,\"addPreviewWatermark\":true,\"fontSize\":\"12\","
                + "\"globalAlpha\":10,\"text\":\"" + mark.getText() + "\",\"type\":\"1\",\"visible\":true}", line);
    }

    @Test
    void textTypesFillTheUsersText() {
        assertEquals("机密", WaterMarkCache.setWaterMarkText(mark("1", "1", "机密")).getText());
        assertEquals("张三", WaterMarkCache.setWaterMarkText(mark("1", "2", "x")).getText());
        assertEquals("张三1234", WaterMarkCache.setWaterMarkText(mark("3", "3", "x")).getText());
        assertEquals("张三ZS001", WaterMarkCache.setWaterMarkText(mark("4", "4", "x")).getText());
        assertEquals("x", WaterMarkCache.setWaterMarkText(mark("0", "2", "x")).getText());
        assertNull(WaterMarkCache.setWaterMarkText(null));
        RequestContext other = RequestContext.fromSettings();
        other.setUserId("1002");
        RequestContext.set(other);
        try {
            // a phone of four digits or fewer is left out
            assertEquals("李四", WaterMarkCache.setWaterMarkText(mark("1", "3", "x")).getText());
        } finally {
            RequestContext.set(RequestContext.fromSettings());
        }
    }

    @Test
    void deleteCacheRemovesByLevel() {
        fill();
        WaterMarkCache.deleteCache("t1", "1001", "", "A1GL");
        assertCached(true, true, true);
        WaterMarkCache.deleteCache("t1", "1001", "object", "gl_voucher");
        assertCached(false, true, true);
        fill();
        WaterMarkCache.deleteCache("t1", "1001", "app", "A1GL");
        assertCached(false, true, true);
        assertArrayEquals(new String[] {KEYS[1], KEYS[2]}, sorted(redis.getSetValues(REF)));
        WaterMarkCache.deleteCache("t1", "1001", "cloud", "C1FI");
        assertCached(false, false, true);
        WaterMarkCache.deleteCache("t1", "1001", "root", "rootNode");
        assertCached(false, false, false);
        // without the key set every entry goes
        fill();
        redis.removeSetValues(REF, KEYS);
        WaterMarkCache.deleteCache("t1", "1001", "cloud", "C1FI");
        assertCached(false, false, false);
    }

    private void fill() {
        for (String key : KEYS) {
            redis.put(TYPE, key, "{}");
            local.put(localKey(key), new WaterMark());
        }
        redis.addToSet(REF, KEYS);
    }

    private void assertCached(boolean... cached) {
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(cached[i], redis.get(TYPE, KEYS[i]) != null, KEYS[i]);
            assertEquals(cached[i], local.get(localKey(KEYS[i])) != null, KEYS[i]);
        }
    }

    private static String localKey(String key) {
        return "waterMark_t1_1001_" + key.split("_", 4)[3];
    }

    private static String[] sorted(String[] values) {
        assertNotNull(values);
        java.util.Arrays.sort(values);
        return values;
    }

    private static WaterMark mark(String type, String textType, String text) {
        WaterMark mark = new WaterMark();
        mark.setType(type);
        mark.setTextType(textType);
        mark.setText(text);
        return mark;
    }
}
