/*
 * Parses a JSON product catalogue into CoinSku records. getListCoin reads the "list" array and
 * copies each entry's text fields, then takes the coin count from a nested key/value array. The
 * plain public fields carry those values to callers.
 */
package com.tortaren.boosterr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinSku {
    public String sku;
    public String title;
    public String price;
    public String priceOff;
    public String description;
    public String currency;
    /**
     * getListCoin never sets amount, bonus, description or currency, so they keep their defaults
     * of 0 or null.
     */
    public int amount;
    public int coin;
    public int bonus;
    public String type;

    /**
     * Any JSONException, such as a missing string field, stops parsing, and the entries built
     * before it are still returned. Top-level JSON that fails to parse gives an empty list, never
     * null.
     */
    public static ArrayList<CoinSku> getListCoin(String json) {
        ArrayList<CoinSku> list = new ArrayList<CoinSku>();
        try {
            JSONObject jSONObject = new JSONObject(json);
            // Each key literal has zero-width non-joiner characters stripped before the lookup.
            JSONArray jSONArray = jSONObject.getJSONArray("list".replaceAll("\u200c", ""));
            for (int i = 0; i < jSONArray.length(); i++) {
                String sku = jSONArray.getJSONObject(i).getString("sku".replaceAll("\u200c", ""));
                String title = jSONArray.getJSONObject(i).getString("title".replaceAll("\u200c", ""));
                String price = jSONArray.getJSONObject(i).getString("price".replaceAll("\u200c", ""));
                String discount = jSONArray.getJSONObject(i).getString("discount".replaceAll("\u200c", ""));
                String type = jSONArray.getJSONObject(i).getString("type".replaceAll("\u200c", ""));
                int coin = 0;
                // The coin amount comes from the "data" entry whose key is "coin".
                if (!jSONArray.getJSONObject(i).isNull("data".replaceAll("\u200c", ""))) {
                    // The "data" value is read as a string and parsed as its own JSON array. For
                    // example, "[{\"key\":\"coin\",\"value\":50}]" gives coin 50. Entries without
                    // a "key" are skipped, a later "coin" entry overwrites an earlier one, and
                    // coin stays 0 when none matches.
                    JSONArray jSONArrayData = new JSONArray(jSONArray.getJSONObject(i).getString("data".replaceAll("\u200c", "")));
                    for (int j = 0; j < jSONArrayData.length(); j++) {
                        if (!jSONArrayData.getJSONObject(j).isNull("key".replaceAll("\u200c", "")) && jSONArrayData.getJSONObject(j).getString("key".replaceAll("\u200c", "")).equals("coin".replaceAll("\u200c", ""))) {
                            coin = jSONArrayData.getJSONObject(j).getInt("value".replaceAll("\u200c", ""));
                        }

                    }
                }

                CoinSku coinSku = new CoinSku();
                coinSku.sku = sku;
                coinSku.title = title;
                coinSku.price = price;
                coinSku.priceOff = discount;
                coinSku.type = type;
                coinSku.coin = coin;
                list.add(coinSku);
            }
        } catch (JSONException e2) {

            e2.printStackTrace();
        }
        return list;
    }
}
