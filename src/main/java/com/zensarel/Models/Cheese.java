/*
 * Parses one cheese product from JSON into a mutable model that holds its prices, image address,
 * tags and a per-item quantity. The constructor reads each field only when its key is present. It
 * derives the lowercased name, the sale flag and a combined lowercase search text, and sets
 * defaults for quantity and saved state. Quantity changes go through bounded increase and decrease
 * calls that tell the calling screen when a limit is hit. Calculated weight and price scale with
 * that quantity.
 */
package com.zensarel.Models;

import android.app.Activity;

import com.zensarel.CartActivity;
import com.zensarel.DetailsActivity;
import com.zensarel.UnitClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cheese {

    private int id;
    private String name;
    private String nameLow;
    private String shortDesc;
    private String longDesc;
    private int active;
    private long created;
    private String imageUrl;
    private String relatedProducts;
    private double regularPrice;
    private double price;
    private double weight;
    private boolean onSale;

    private List<String> catTagList;
    private int amount;
    private boolean saved;
    private String searchHelper = "";

    /**
     * Parses the text first, so malformed JSON throws JSONException before any field is set.
     */
    public Cheese(String jsonStr) throws JSONException {
        this(new JSONObject(jsonStr));
    }

    public Cheese(JSONObject jsonObject) throws JSONException {
        // Collects name, descriptions, prices, weight and tags in reading order with no
        // separators; the result is lowercased into searchHelper at the end.
        StringBuilder searchBuilder = new StringBuilder();

        if (jsonObject.has("saved")){
            saved = jsonObject.getBoolean("saved");
        } else {
            saved = false;
        }

        if(jsonObject.has("id")){
            id = jsonObject.getInt("id");
        }

        if(jsonObject.has("active")){
            active = jsonObject.getInt("active");
        }

        if(jsonObject.has("name")){
            name = jsonObject.getString("name");
            nameLow = name.toLowerCase();
            searchBuilder.append(name);
        }

        if(jsonObject.has("shortDesc")){
            shortDesc = jsonObject.getString("shortDesc");
            searchBuilder.append(shortDesc);
        }

        if(jsonObject.has("longDesc")){
            longDesc = jsonObject.getString("longDesc");
            searchBuilder.append(longDesc);
        }

        if(jsonObject.has("created")){
            created = jsonObject.getLong("created");
        }

        // A missing amount means a single unit, so calculated price and weight then equal the base
        // values.
        if(jsonObject.has("amount")){
            amount = jsonObject.getInt("amount");
        } else {
            amount = 1;
        }

        if (jsonObject.has("imageUrl")){
            imageUrl = jsonObject.getString("imageUrl");
        }

        if(jsonObject.has("relatedProducts")){
            relatedProducts = jsonObject.getString("relatedProducts");
        }

        if(jsonObject.has("regularPrice")){
            regularPrice = jsonObject.getDouble("regularPrice");
            searchBuilder.append(regularPrice);
        }

        if(jsonObject.has("price")){
            price = jsonObject.getDouble("price");
        }

        // Runs after both prices are read, and a missing key leaves that price at 0, so with no
        // price key any positive regular price sets onSale. The price joins the search text only
        // when on sale: regular 10.0 and price 8.0 append "10.0" then "8.0".
        if(price < regularPrice){
            onSale = true;
            searchBuilder.append(price);
        }

        if(jsonObject.has("weight")){
            weight = jsonObject.getDouble("weight");
            searchBuilder.append(weight);
        }

        catTagList = new ArrayList<>();

        // catTagArray is a JSON object whose values are tag names; its keys are ignored,
        // Uncategorized is dropped, and each kept tag also feeds the search text. The catTagList
        // array form, read only when catTagArray is absent, is copied as is with no filtering and
        // no search text.
        if(jsonObject.has("catTagArray")){
            JSONObject catArrayObject = jsonObject.getJSONObject("catTagArray");
            Iterator<String> iterator = catArrayObject.keys();
            String iteratorString;

            while (iterator.hasNext()){
                iteratorString = catArrayObject.getString(iterator.next());
                if(!iteratorString.equals("Uncategorized")){
                    searchBuilder.append(iteratorString);
                    catTagList.add(iteratorString);
                }
            }

        } else if(jsonObject.has("catTagList")) {
            JSONArray catArray = jsonObject.getJSONArray("catTagList");
            for(int i=0; i<catArray.length(); i++){
                catTagList.add(catArray.getString(i));
            }
        }

        searchHelper = searchBuilder.toString().toLowerCase();
    }

    public boolean isSaved(){return saved;}

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public List<String> getCatTagList(){
        return catTagList;
    }

    /**
     * Scales by quantity: weight 0.25 with amount 3 gives 0.75.
     */
    public double getCalculatedWeight(){
        return weight * amount;
    }

    public double getCalculatedPrice(){
        return price * amount;
    }

    public int getAmount(){
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Adds one unless amount has reached UnitClass.AMOUNT_MAX; at the limit the amount stays put
     * and only a DetailsActivity or CartActivity gets a toast, while any other activity gets no
     * feedback.
     */
    public void increaseAmountAndGetString(Activity activity) {
        if (amount >= UnitClass.AMOUNT_MAX) {
            if (activity instanceof DetailsActivity) {
                ((DetailsActivity) activity).showToast("The maximum is 100");
            } else if (activity instanceof CartActivity) {
                ((CartActivity) activity).showToast("The maximum is 100");
            }
        } else {
            amount++;
        }
    }

    /**
     * Mirror of the increase: subtracts one unless amount is at or below UnitClass.AMOUNT_MIN,
     * where only the two known activities show a toast.
     */
    public void decreaseAmountAndGetString(Activity activity){
        if (amount <= UnitClass.AMOUNT_MIN) {
            if (activity instanceof DetailsActivity) {
                ((DetailsActivity) activity).showToast("The minimum is 1");
            } else if (activity instanceof CartActivity) {
                ((CartActivity) activity).showToast("The minimum is 1");
            }
        } else{
            amount--;
        }
    }

    public String getSearchHelper() {
        return searchHelper;
    }

    public int getId() {
        return id;
    }

    public String getName(){
        return name;
    }

    public String getNameLow() {
        return nameLow;
    }

    /**
     * Joins both descriptions with a blank line, or returns whichever one is non-empty; both keys
     * must have been present in the JSON for the isEmpty checks to run.
     */
    public String getDesc() {
        if(shortDesc.isEmpty()){
            return longDesc;
        } else if(longDesc.isEmpty()){
            return shortDesc;
        } else {
            return shortDesc + "\n\n" + longDesc;
        }
    }

    public double getPrice(){
        return price;
    }

    /**
     * Inserts a size suffix before the last dot: img/brie.jpg becomes img/brie-100x100.jpg. The
     * address needs a dot, since lastIndexOf returns -1 otherwise and substring throws.
     */
    public String getLQImg(){
        int dotIndex = imageUrl.lastIndexOf(".");
        return imageUrl.substring(0, dotIndex) + "-100x100" + imageUrl.substring(dotIndex);
    }

    /**
     * Same insertion with the -300x300 suffix, so img/brie.jpg becomes img/brie-300x300.jpg.
     */
    public String getMQImg(){
        int dotIndex = imageUrl.lastIndexOf(".");
        return imageUrl.substring(0, dotIndex) + "-300x300" + imageUrl.substring(dotIndex);
    }

    public String getHQUrl(){
        return imageUrl;
    }

    /**
     * Only an active value of exactly 1 counts; a missing key leaves 0, which reads as inactive.
     */
    public boolean isActive() {
        return active == 1;
    }

    public long getCreated() {
        return created;
    }

    public String getRelatedProducts() {
        return relatedProducts;
    }

    public double getRegularPrice() {
        return regularPrice;
    }

    public boolean isOnSale() {
        return onSale;
    }
}
