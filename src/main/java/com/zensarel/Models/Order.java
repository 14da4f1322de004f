/*
 * Models an order as a list of cheeses plus the buyer, a note and a timestamp, built either around
 * one cheese or from saved JSON. After construction the cart list is never null. updateOrder
 * stamps the current time, formatted date, user and note, and snapshots the total from the cart at
 * that moment, so later cart changes are not reflected in totalOrder.
 */
package com.zensarel.Models;

import com.zensarel.UnitClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {
    List<Cheese> cartList;
    User user;
    String date;
    long millis;
    String note;
    double totalOrder;

    /**
     * Starts a cart holding just this cheese; user, note and date stay unset until updateOrder.
     */
    public Order(Cheese cheese) {
        cartList = new ArrayList<>();
        cartList.add(cheese);
    }

    public Order(JSONObject jsonObject) throws JSONException {
        if(jsonObject.has("user")){
            user = new User(jsonObject.getJSONObject("user"));
        }

        if(jsonObject.has("date")){
            date = jsonObject.getString("date");
        }

        if(jsonObject.has("millis")){
            millis = jsonObject.getLong("millis");
        }

        if(jsonObject.has("note")){
            note = jsonObject.getString("note");
        }

        // Each entry becomes a Cheese that keeps its own amount and saved flag; a missing list
        // still yields an empty cart.
        if(jsonObject.has("cartList")){
            cartList = new ArrayList<>();

            JSONArray orderArray = jsonObject.getJSONArray("cartList");
            for(int i=0; i < orderArray.length(); i++){
                cartList.add(new Cheese(orderArray.getJSONObject(i)));
            }
        } else {
            this.cartList = new ArrayList<>();
        }
    }

    public void updateOrder(User user, String note){
        // Time is taken first so the formatted date matches millis exactly.
        this.millis = System.currentTimeMillis();
        this.date = UnitClass.millisToTime(millis);
        this.user = user;
        this.note = note;
        this.totalOrder = getCalculatedTotal();
    }

    public String getDate() {
        return date;
    }

    public long getMillis() {
        return millis;
    }

    public List<Cheese> getCartList() {
        return cartList;
    }

    public User getUser() {
        return user;
    }

    public String getNote() {
        return note;
    }

    /**
     * Sums price times amount per cheese: 4.5 x 2 plus 3.0 x 1 gives 12.0; an empty cart gives 0.
     */
    public double getCalculatedTotal(){
        double returnValue = 0;

        for(Cheese cheese: cartList){
            returnValue += cheese.getCalculatedPrice();
        }

        return returnValue;
    }

    /**
     * Returns the position of the first cheese with this id, or -1 when none matches.
     */
    public int indexOfCheeseInCart(int id){
        int index = 0;

        for(Cheese cheese: cartList){
            if(cheese.getId() == id){
                return index;
            }
            index++;
        }
        return -1;
    }
}
