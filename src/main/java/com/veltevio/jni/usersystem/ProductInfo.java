/*
 * Copies the purchase JSON into two plain holders, one for the item and one for the role. Each
 * getString or getInt throws JSONException when a key is missing or its value cannot be converted,
 * so parse either returns a fully filled object or throws.
 */
package com.veltevio.jni.usersystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product the game asks to buy, parsed from its JSON:
 * {"itemInfo":{"orderid","productname","productid","description","amount","notifyurl"},
 *  "roleInfo":{"roleid","rolename","rolelevel","unitserverid"}}; every key is required.
 */
public class ProductInfo {

    /**
     * Plain public fields describing the item; parse fills them.
     */
    public static class ItemInfo {
        public String orderID;
        public String productName;
        public String productID;
        public String description;
        public int amount;
        public String notifyURL;
    }

    public static class RoleInfo {
        public String roleID;
        public String roleName;
        public int roleLevel;
        public String unitServerID;
    }

    /**
     * Created with the object, so parse fills the holders in place.
     */
    public ItemInfo itemInfo = new ItemInfo();
    public RoleInfo roleInfo = new RoleInfo();

    public static ProductInfo parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject item = root.getJSONObject("itemInfo");
        JSONObject role = root.getJSONObject("roleInfo");

        ProductInfo info = new ProductInfo();
        // getString also accepts numbers: "orderid": 123 becomes "123".
        info.itemInfo.orderID = item.getString("orderid");
        info.itemInfo.productName = item.getString("productname");
        info.itemInfo.productID = item.getString("productid");
        info.itemInfo.description = item.getString("description");
        // getInt also accepts numeric strings and truncates decimals: "600" gives 600, and 12.9
        // gives 12.
        info.itemInfo.amount = item.getInt("amount");
        info.itemInfo.notifyURL = item.getString("notifyurl");

        info.roleInfo.roleID = role.getString("roleid");
        info.roleInfo.roleName = role.getString("rolename");
        info.roleInfo.roleLevel = role.getInt("rolelevel");
        info.roleInfo.unitServerID = role.getString("unitserverid");
        return info;
    }
}
