/*
 * Decides for each process whether download URLs get rewritten to another CDN host, and applies
 * that rewrite. When the class loads, it fetches a daily allocation config once and turns it into
 * an AllocState. That state puts this process in the DO_REQUEST share or not, and may mark it for
 * forced allocation. ruleCache then refetches a server rewrite rule at most every five minutes
 * outside hours 02 to 08. For forced processes outside the DO_REQUEST share, it instead builds a
 * fixed fifteen-minute rule from urlRewrites. rewrite reads the current rule and applies its
 * src-to-rep pairs only while the rule is enabled and inside its begin/end window.
 */
package com.tencent.ados;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import core.meta.metaapp.common.constant.ServerType;

public class CdnFluxAllocator {

    /**
     * Drawn once per class load, so every modulo test against it gives the same bucket for this
     * process; a rule refetched with unchanged weights gets the same enable decision.
     */
    private static final long seed = Math.abs(new Random().nextLong());
    /**
     * Also fixed per class load, in [0, 1); a process holding 0.3 passes the hourChance test in
     * hours 19 to 23 and 00, where the chance is above 0.3, and in none of 02 to 08.
     */
    private static final double randomValue = Math.random();
    /**
     * Chance of forced allocation keyed by the zero-padded local hour from formatDate("HH"); hours
     * 02 to 08 map to 0.0.
     */
    private static final Map<String, Double> hourChance = new HashMap<>();

    static {
        hourChance.put("00", 0.4d);
        hourChance.put("01", 0.2d);
        hourChance.put("02", 0.0d);
        hourChance.put("03", 0.0d);
        hourChance.put("04", 0.0d);
        hourChance.put("05", 0.0d);
        hourChance.put("06", 0.0d);
        hourChance.put("07", 0.0d);
        hourChance.put("08", 0.0d);
        hourChance.put("09", 0.1d);
        hourChance.put("10", 0.1d);
        hourChance.put("11", 0.2d);
        hourChance.put("12", 0.25d);
        hourChance.put("13", 0.2d);
        hourChance.put("14", 0.15d);
        hourChance.put("15", 0.1d);
        hourChance.put("16", 0.15d);
        hourChance.put("17", 0.25d);
        hourChance.put("18", 0.3d);
        hourChance.put("19", 0.5d);
        hourChance.put("20", 0.6d);
        hourChance.put("21", 0.5d);
        hourChance.put("22", 0.5d);
        hourChance.put("23", 0.4d);
    }

    /**
     * Copied into each forced rule. No source key occurs inside the other key or inside a
     * replacement, so the unspecified HashMap order does not change the rewritten URL.
     */
    private static final Map<String, String> urlRewrites = new HashMap<>();

    static {
        // 所有 gamecdn -> game0
        urlRewrites.put("http://gamecdn.portal.example/", "https://game0.portal.example/");
        urlRewrites.put("https://gamecdn.portal.example/", "https://game0.portal.example/");
    }

    /**
     * Base address of the rule API chosen by ServerType.get(): values 1 and 2 pick their own
     * hosts, and any other value gets the default.
     */
    private static String ruleUrl() {
        switch (ServerType.get()) {
            case 1:
                return "http://test.portal.example/apiserv/api";
            case 2:
                return "http://pre.portal.example/apiserv/api";
            default:
                return "https://www.portal.example/apiserv/api";
        }
    }

    /**
     * Returns url with every rewrite of the current rule applied. It returns url unchanged when
     * there is no rule, the rule is disabled, past its end or before its begin, or anything
     * throws. Rewrites run in list order and each replaces every occurrence, so later ones see
     * earlier output; e.g. src "a/" with rep "b/" turns "x/a/y" into "x/b/y".
     */
    public static String rewrite(String url) {
        String result = url;
        try {
            CdnRule rule = ruleCache.get();
            if (rule == null || !rule.enabled) return result;
            if (rule.isExpired() || rule.begin > System.currentTimeMillis()) return result;

            for (UrlRewrite urlRewrite : rule.rewrites) {
                if (result.contains(urlRewrite.src)) {
                    result = result.replace(urlRewrite.src, urlRewrite.rep);
                }
            }

            // Logged for every enabled rule inside its window, even when no src matched and result
            // equals url.
            AppLog.info("CdnFluxAlloc", "cdn replaced", url, "->", result);
        } catch (Exception e) {
            AppLog.error("CdnFluxAlloc", e);
            return url;
        }
        return result;
    }

    /**
     * Rewrite rule whose begin and end are epoch milliseconds; the weights only feed the enable
     * decision in ruleCache.
     */
    static class CdnRule {
        List<UrlRewrite> rewrites;
        long begin;
        long end;
        long srcWeight;
        long dstWeight;
        boolean enabled;

        boolean isExpired() {
            return expiresWithin(0L);
        }

        /**
         * True when fewer than second seconds remain before end; e.g. an end 20 s away gives true
         * for 30 and false for 0, and a past end gives true for both.
         */
        boolean expiresWithin(long second) {
            return end - System.currentTimeMillis() < second * 1000;
        }
    }

    static class UrlRewrite {
        String src;
        String rep;
    }

    /**
     * UNRESOLVED only lasts while the alloc loader runs; the loader turns it into IGNORE unless
     * DO_REQUEST was set.
     */
    private static enum AllocResult {
        UNRESOLVED,
        DO_REQUEST,
        IGNORE
    }

    /**
     * Allocation outcome for this process; factor scales the rule's dstWeight so the overall
     * enabled share does not depend on estimateUser.
     */
    private static class AllocState {
        volatile AllocResult result = AllocResult.UNRESOLVED;
        volatile double factor = 1.0d;
        volatile boolean forceAlloc = false;
    }

    /**
     * Epoch ms of the last ruleCache loader run, written in its finally block on every path, early
     * returns included.
     */
    private static volatile long lastFetch;

    /**
     * Config address ending in today's local date as yyyy-MM-dd, so each day reads a different
     * path; the host follows ServerType as in ruleUrl.
     */
    private static String allocUrl() {
        String allocUri = "alloc/flux/config/" + formatDate("yyyy-MM-dd");
        switch (ServerType.get()) {
            case 1:
                return "http://test7niu.portal.example/" + allocUri;
            case 2:
                return "http://pre7niu.portal.example/" + allocUri;
            default:
                return "http://game0.portal.example/" + allocUri;
        }
    }

    /**
     * Formats the current time in the default time zone; Locale.ENGLISH keeps the digits ASCII for
     * the hour keys and the regex.
     */
    private static String formatDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(System.currentTimeMillis());
    }

    /**
     * False for hours 02 to 08; matches() requires the whole two-digit string to equal one of
     * them.
     */
    private static boolean isDaytime() {
        String hhString = formatDate("HH");
        return !hhString.matches("(?:02|03|04|05|06|07|08)");
    }

    /**
     * The loader hands back any state already held, so the config request only runs while none
     * exists; both trailing predicates return false for every value.
     */
    private static CachedValue<AllocState> allocCache = new CachedValue<>(cached -> {
        if (cached != null) return cached;

        AllocState state = new AllocState();

        String url = null;
        try {
            url = allocUrl();
            Response response = HttpConfigs.instance.getClient().newCall(new Request.Builder().url(url).build()).execute();
            ResponseBody body = response.body();
            if (body == null) {
                AppLog.error("CdnFluxAlloc", "response body null");
            } else {
                if (response.isSuccessful()) {
                    JSONObject data = new JSONObject(body.string());

                    long estimateUser = data.getLong("estimateUser");
                    long guessDAU = data.getLong("guessDAU");
                    int forceAllocChance = (int) (data.getDouble("forceAllocChance") * 100d);

                    // Bucket in [0, guessDAU) from the seed and the current time; a value below
                    // estimateUser puts the process in DO_REQUEST, a chance of about
                    // estimateUser/guessDAU. A guessDAU of 0 throws here and the state ends as
                    // IGNORE.
                    long doRequestHit = Math.abs(seed ^ System.currentTimeMillis()) % guessDAU;
                    if (doRequestHit < estimateUser) {
                        state.result = AllocResult.DO_REQUEST;
                        // E.g. guessDAU 1,000,000 and estimateUser 50,000 give a 5% chance and a
                        // factor of 1,000,000 / 50,000 / 5 = 4.
                        state.factor = (double) guessDAU / estimateUser / 5d;
                    }

                    // Set whatever the result, but ruleCache reads it only when the result is not
                    // DO_REQUEST; forceAllocChance 0.35 becomes 35, true when the 0..99 bucket is
                    // below 35.
                    state.forceAlloc = (Math.abs(seed ^ System.nanoTime()) % 100L) < forceAllocChance;

                    AppLog.info("CdnFluxAlloc", "alloc flux:",
                            "estimateUser",
                            estimateUser,
                            "guessDAU",
                            guessDAU,
                            "forceAllocChance",
                            forceAllocChance,
                            "doRequestHit",
                            doRequestHit,
                            "factor",
                            state.factor,
                            "forceAlloc",
                            state.forceAlloc,
                            state.result
                    );

                } else {
                    AppLog.error("CdnFluxAlloc", "response", body.string(), url);
                }
            }
        } catch (Exception e) {
            AppLog.error("CdnFluxAlloc", e);
        }
        // No body, a non-2xx reply, a missing JSON key or an I/O error all leave UNRESOLVED, which
        // ends here as IGNORE.
        if (state.result == AllocResult.UNRESOLVED) {
            state.result = AllocResult.IGNORE;
        }
        return state;
    }, cached -> false, cached -> false);

    static {
        // Runs the config fetch during class initialization, before the ruleCache field below is
        // built.
        allocCache.get();
    }

    /**
     * Returns the held rule unless five minutes have passed since the last run, the hour is
     * outside 02 to 08 and the process qualifies; a failed or non-200 fetch also keeps the held
     * rule. The first predicate is true when no rule is held or fewer than 30 seconds of it
     * remain, the second when none is held or it has expired.
     */
    private static CachedValue<CdnRule> ruleCache =
            new CachedValue<>(
                    cached -> {

                        try {

                            // 5分钟
                            if (System.currentTimeMillis() - lastFetch < 300_000L) return cached;
                            AllocState flux = allocCache.get();

                            // Checked after allocCache.get(), so at night the throttle stamp still
                            // moves while no rule is fetched or built.
                            if (!isDaytime()) return cached;

                            if (flux.result == AllocResult.DO_REQUEST) {
                                HttpClient client = new HttpClient(ruleUrl());
                                HttpClient.HttpResponse response = client.get("/cdn/fluxAlloc/getRule");
                                JSONObject json = response.toJsonObject();
                                // Only a body with return_code 200 yields a rule; anything else
                                // falls through to return cached.
                                if (json != null && json.getInt("return_code") == 200) {
                                    AppLog.info("CdnFluxAlloc", "cdn replaced", json);

                                    JSONObject data = json.getJSONObject("data");

                                    CdnRule rule = new CdnRule();
                                    rule.rewrites = new ArrayList<>();

                                    rule.begin = data.getLong("begin");
                                    rule.end = data.getLong("end");
                                    rule.srcWeight = data.getLong("srcWeight");
                                    rule.dstWeight = data.getLong("dstWeight");

                                    JSONArray rules = data.getJSONArray("rules");
                                    for (int i = 0; i < rules.length(); i++) {
                                        JSONObject rewrite = rules.getJSONObject(i);

                                        UrlRewrite r = new UrlRewrite();
                                        r.src = rewrite.getString("src");
                                        r.rep = rewrite.getString("rep");
                                        rule.rewrites.add(r);
                                    }

                                    // rand lies in [0, srcWeight+dstWeight). With srcWeight 90,
                                    // dstWeight 10 and factor 4, hit is 40, so 40% of DO_REQUEST
                                    // processes enable the rule: 5% x 40% = 2% overall, equal to
                                    // dstWeight/(srcWeight+dstWeight)/5 whatever estimateUser is.
                                    // A zero weight sum throws, and the held rule is kept.
                                    double rand = seed % (rule.srcWeight + rule.dstWeight);
                                    double hit = rule.dstWeight * flux.factor;
                                    AppLog.info("CdnFluxAlloc", "cdn replaced", "rand", rand, "hit", hit, "factor", flux.factor);
                                    if (rand < hit) {
                                        rule.enabled = true;
                                    }
                                    // Returned even when not enabled, so this disabled rule is
                                    // held and rewrite leaves URLs alone.
                                    return rule;
                                }
                            } else if (flux.forceAlloc) {
                                // Reached only when the result is not DO_REQUEST; e.g. at hour 20
                                // the chance is 0.6, so a process whose randomValue is below 0.6
                                // gets the rule.
                                Double prop = hourChance.get(formatDate("HH"));
                                // 概率从小时开始
                                if (prop != null && randomValue < prop) {
                                    CdnRule rule = new CdnRule();
                                    rule.rewrites = new ArrayList<>();

                                    for (Map.Entry<String, String> entry : urlRewrites.entrySet()) {
                                        UrlRewrite urlRewrite = new UrlRewrite();
                                        urlRewrite.src = entry.getKey();
                                        urlRewrite.rep = entry.getValue();
                                        rule.rewrites.add(urlRewrite);
                                    }

                                    // The window opens now, so the begin check in rewrite passes
                                    // at once.
                                    rule.begin = System.currentTimeMillis();
                                    // 15分钟
                                    rule.end = rule.begin + 15 * 60 * 1000;
                                    // Forced rules are enabled outright; the 1/1 weights are not
                                    // consulted on this path.
                                    rule.enabled = true;

                                    rule.srcWeight = 1L;
                                    rule.dstWeight = 1L;

                                    return rule;
                                }
                            }
                            return cached;
                        } catch (Exception e) {
                            AppLog.error("CdnFluxAlloc", e);
                        } finally {
                            lastFetch = System.currentTimeMillis();
                        }
                        return cached;
                    }, cached -> cached == null || cached.expiresWithin(30L), cached -> cached == null || cached.isExpired()
            );

}
