/*
 * A plain holder for a customer's name, mail, phone and postal address, all kept as strings. It is
 * built either from seven values in field order or from JSON. The text constructor parses first
 * and then hands off to the JSONObject constructor, so both JSON routes share one reading path.
 * There are no setters, so the values are fixed once a constructor returns. A field whose JSON key
 * is absent stays null, and its getter then returns null.
 */
package com.zensarel.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private String fullName;
    private String mail;
    private String phone;
    private String province;
    private String city;
    private String district;
    private String address;

    public User(String fullName, String mail, String phone, String province, String city, String district, String address) {
        this.fullName = fullName;
        this.mail = mail;
        this.phone = phone;
        this.province = province;
        this.city = city;
        this.district = district;
        this.address = address;
    }

    /**
     * Parsing happens before any field is read, so text that is not a JSON object throws
     * JSONException and no User is made.
     */
    public User(String jsonStr) throws JSONException {
        this(new JSONObject(jsonStr));
    }

    /**
     * Reads the keys Gson writes for this class; a missing key leaves the field null.
     */
    public User(JSONObject jsonObject) throws JSONException {
        if(jsonObject.has("fullName")){
            fullName = jsonObject.getString("fullName");
        }

        if(jsonObject.has("mail")){
            mail = jsonObject.getString("mail");
        }

        if(jsonObject.has("phone")){
            phone = jsonObject.getString("phone");
        }

        if(jsonObject.has("province")){
            province = jsonObject.getString("province");
        }

        if(jsonObject.has("city")){
            city = jsonObject.getString("city");
        }

        if(jsonObject.has("district")){
            district = jsonObject.getString("district");
        }

        if(jsonObject.has("address")){
            address = jsonObject.getString("address");
        }
    }

    public String getFullName() {
        return fullName;
    }

    public String getMail() {
        return mail;
    }

    public String getPhone() {
        return phone;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }
}
