/*
 * Holds one order with its buyer, shipping address, card and charge details, line items and
 * optional gift recipient, plus string constants for order actions, order statuses and charge
 * statuses. Apart from plain accessors it derives a few values: the amount to pay, the summed item
 * quantity, and flags for the digital-only, gift and message cases. Shipment and extra read as 0
 * when unset, so the total can be computed without null checks on them. Nothing here checks that
 * status or chargestatus hold one of the constants.
 */
package it.talnolia.mobile.n21.dao;

import java.util.List;

public class Ntsorder {

    public static final String ORDER_ACTION_PAY = "pay";
    public static final String ORDER_ACTION_CANCEL = "cancel";
    public static final String ORDER_ACTION_REFUND = "refund";
    public static final String ORDER_ACTION_STRIPEREFUND = "striperefund";
    public static final String ORDER_ACTION_INVENTORYRESET = "inventoryreset";
    public static final String ORDER_ACTION_EMPTY = "empty";

    /**
     * Order statuses are plain strings, so comparing them against status needs equals rather than
     * ==.
     */
    public static final String STATUS_CART = "cart";
    public static final String STATUS_CANCELED = "canceled";
    public static final String STATUS_PAYMENT_OK = "payment_ok";
    public static final String STATUS_PAYMENT_FAILED = "payment_failed";
    public static final String STATUS_REFUNDED = "refunded";
    public static final String STATUS_SHIPPED = "shipped";
    public static final String STATUS_DELIVERED = "delivered";

    /**
     * Charge status strings; REQUEST_CHARGE_STATUS_REFUNDED and STATUS_REFUNDED have the same
     * text, so a bare refunded value cannot show which group it came from.
     */
    public static final String REQUEST_CHARGE_STATUS_AUTHORIZED = "authorized";
    public static final String REQUEST_CHARGE_STATUS_CAPTURED = "captured";
    public static final String REQUEST_CHARGE_STATUS_REFUNDED = "refunded";
    public static final String REQUEST_CHARGE_STATUS_FAILED = "failed";

    private Integer id;
    private Integer uid;
    private String status;
    /**
     * Amount before shipment and extra. It must be non-null for getTotaleConSpeseSpedizioneEExtra,
     * which unboxes it.
     */
    private Integer total;
    private String shipto;
    /**
     * Nullable. getShipment reports null as 0, and the total leaves shipment out for digital-only
     * orders.
     */
    private Integer shipment;
    private String address;
    private String streetno;
    private String city;
    private String province;
    private String zipcode;
    private String mobile;
    private String note;
    private String insdate;
    private String moddate;
    private String purchasedate;
    private String shipdate;
    private String deliveredate;
    private String refundate;
    private String charge;
    private String chargestatus;
    private String cardbrand;
    private String cardlast;
    private String cardexp;
    private Integer discount;
    /**
     * May be null or empty; hasItems and getItemsCounter treat both cases as having no items.
     */
    private List<Ntsitem> items;
    private Integer asyncstatus;
    private User user;
    private Integer extra;
    /**
     * Only the value 1 means digital-only; null or any other value reads as false in
     * isDigitalOnly.
     */
    private Integer digitalonly;
    private Integer partialrefund;
    private String chargeerror;
    private String numsped;
    private String idmpkey;
    private Integer atwes;
    /**
     * giftfor and giftforuser must both be set for isOmaggio to report a gift.
     */
    private Integer giftfor;
    private User giftforuser;
    private String giftmsg;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getShipment() {
        // Null becomes 0, so sums such as the total never unbox a null shipment.
        return shipment == null ? 0 : shipment;
    }

    public void setShipment(Integer shipment) {
        this.shipment = shipment;
    }

    public Integer getExtra() {
        return extra == null ? 0 : extra;
    }

    public void setExtra(Integer extra) {
        this.extra = extra;
    }

    public String getShipto() {
        return shipto;
    }

    public void setShipto(String shipto) {
        this.shipto = shipto;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getInsdate() {
        return insdate;
    }

    public void setInsdate(String insdate) {
        this.insdate = insdate;
    }

    public String getModdate() {
        return moddate;
    }

    public void setModdate(String moddate) {
        this.moddate = moddate;
    }

    public String getPurchasedate() {
        return purchasedate;
    }

    public void setPurchasedate(String purchasedate) {
        this.purchasedate = purchasedate;
    }

    public String getRefundate() {
        return refundate;
    }

    public void setRefundate(String refundate) {
        this.refundate = refundate;
    }

    public String getDeliveredate() {
        return deliveredate;
    }

    public void setDeliveredate(String deliveredate) {
        this.deliveredate = deliveredate;
    }

    public String getShipdate() {
        return shipdate;
    }

    public void setShipdate(String shipdate) {
        this.shipdate = shipdate;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getDiscount() {
        return discount;
    }

    public void setDiscount(Integer discount) {
        this.discount = discount;
    }

    public String getCharge() {
        return charge;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    public String getChargestatus() {
        return chargestatus;
    }

    public void setChargestatus(String chargestatus) {
        this.chargestatus = chargestatus;
    }

    public String getChargeerror() {
        return chargeerror;
    }

    public void setChargeerror(String chargeerror) {
        this.chargeerror = chargeerror;
    }

    public String getCardbrand() {
        return cardbrand;
    }

    public void setCardbrand(String cardbrand) {
        this.cardbrand = cardbrand;
    }

    public String getCardexp() {
        return cardexp;
    }

    public void setCardexp(String cardexp) {
        this.cardexp = cardexp;
    }

    public String getCardlast() {
        return cardlast;
    }

    public void setCardlast(String cardlast) {
        this.cardlast = cardlast;
    }

    public String getStreetno() {
        return streetno;
    }

    public void setStreetno(String streetno) {
        this.streetno = streetno;
    }

    public String getNumsped() {
        return numsped;
    }

    public void setNumsped(String numsped) {
        this.numsped = numsped;
    }

    public String getIdmpkey() {
        return idmpkey;
    }

    public void setIdmpkey(String idmpkey) {
        this.idmpkey = idmpkey;
    }

    public Integer getAtwes() {
        return atwes;
    }

    public void setAtwes(Integer atwes) {
        this.atwes = atwes;
    }

    public List<Ntsitem> getItems() {
        return items;
    }

    public void setItems(List<Ntsitem> items) {
        this.items = items;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Integer getDigitalonly() {
        return digitalonly;
    }

    public void setDigitalonly(Integer digitalonly) {
        this.digitalonly = digitalonly;
    }

    public Integer getPartialrefund() { return partialrefund; }

    public void setPartialrefund(Integer partialrefund) { this.partialrefund = partialrefund; }

    /**
     * True only for a non-null, non-empty list; null entries inside the list still make it count
     * as having items.
     */
    public boolean hasItems() {
        return this.items != null && !this.items.isEmpty();
    }

    /**
     * Needs both the recipient id and the loaded recipient user; either one alone gives false.
     */
    public boolean isOmaggio() {
        return this.giftfor != null && this.giftforuser != null;
    }

    public Integer getAsyncstatus() {
        return asyncstatus;
    }

    public void setAsyncstatus(Integer asyncstatus) {
        this.asyncstatus = asyncstatus;
    }

    /**
     * Compares the unboxed value, so 0, 2 or null all give false.
     */
    public boolean isDigitalOnly() {
        return digitalonly != null && digitalonly == 1;
    }

    public Integer getGiftfor() {
        return giftfor;
    }

    public void setGiftfor(Integer giftfor) {
        this.giftfor = giftfor;
    }

    public User getGiftforuser() {
        return giftforuser;
    }

    public void setGiftforuser(User giftforuser) {
        this.giftforuser = giftforuser;
    }

    /**
     * Adds shipment only for non-digital orders and always adds extra. Example: total 5000,
     * shipment 700 and extra 200 give 5900, or 5200 when digitalonly is 1. total must be set,
     * since it is unboxed.
     */
    public Integer getTotaleConSpeseSpedizioneEExtra() {
        return total + (isDigitalOnly() ? 0 : getShipment()) + getExtra();
    }

    /**
     * Sums quantities, skipping null items and null quantities. Quantities 2, null and 3 give 5,
     * and a null or empty list gives 0.
     */
    public int getItemsCounter() {
        int c = 0;

        if (this.items != null && !this.items.isEmpty()){
            for (Ntsitem ntsi : this.items) {
                if (ntsi != null && ntsi.getQty() != null)
                    c += ntsi.getQty();
            }
        }

        return c;
    }

    /**
     * Requires giftforuser to be non-null; isOmaggio checks this together with giftfor.
     */
    public String getDestinatarioOmaggioName() {
        return giftforuser.getFullname();
    }

    public String getGiftmsg() {
        return giftmsg;
    }

    public void setGiftmsg(String giftmsg) {
        this.giftmsg = giftmsg;
    }

    /**
     * A message made only of whitespace counts as none, because it is trimmed before the emptiness
     * check.
     */
    public boolean hasMessage() {
        return this.giftmsg != null && !this.giftmsg.trim().isEmpty();
    }
}
