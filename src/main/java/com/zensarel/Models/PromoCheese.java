/*
 * Pairs a promotion image address with an optional cheese. It is read from JSON, or built from the
 * image alone and linked to a cheese later through setPromoCheese.
 */
package com.zensarel.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCheese {
    private String imgUrl;
    private Cheese promoCheese;

    /**
     * Parses the text and delegates to the JSON constructor.
     */
    public PromoCheese(String jsonStr, boolean needFixing) throws JSONException {
        this(new JSONObject(jsonStr));
    }

    public PromoCheese(JSONObject jsonObject) throws JSONException {
        if(jsonObject.has("imgUrl")){
            imgUrl = jsonObject.getString("imgUrl");
        }

        // Without this key promoCheese stays null.
        if(jsonObject.has("promoCheese")){
            promoCheese = new Cheese(jsonObject.getJSONObject("promoCheese"));
        }
    }

    /**
     * Starts with no cheese, so getPromoCheese returns null until setPromoCheese is called.
     */
    public PromoCheese(String imgUrl) {
        this.imgUrl = imgUrl;
        this.promoCheese = null;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public Cheese getPromoCheese() {
        return promoCheese;
    }

    public void setPromoCheese(Cheese promoCheese) {
        this.promoCheese = promoCheese;
    }
}
