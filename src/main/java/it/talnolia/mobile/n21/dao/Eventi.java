/*
 * Holds one event's image, city, date text and cdt code as plain strings, with getMockEventi
 * supplying a fixed set of four sample entries.
 */
package it.talnolia.mobile.n21.dao;

import java.util.ArrayList;
import java.util.List;

public class Eventi {

    private String img;
    private String city;
    /**
     * The date is display text covering a day range, never parsed here.
     */
    private String data;
    private String cdt;

    public Eventi() {
    }

    public Eventi(String img, String city, String data, String cdt) {
        this.img = img;
        this.city = city;
        this.data = data;
        this.cdt = cdt;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCdt() {
        return cdt;
    }

    public void setCdt(String cdt) {
        this.cdt = cdt;
    }

    public static List<Eventi> getMockEventi(){
        // A new ArrayList is built on each call, so callers may change the returned list without
        // affecting later calls.
        List<Eventi> mockEventi = new ArrayList<>();

        mockEventi.add(new Eventi("sasda","FIRENZE,Obihall","12-16 Ottobre 2017","RF45QZ"));
        mockEventi.add(new Eventi("sasda","PARMA,Obihall","12-16 Ottobre 2017","RF45QZ"));
        mockEventi.add(new Eventi("sasda","NAPOLI,Obihall","12-16 Giugno 2017","RF45QZ"));
        mockEventi.add(new Eventi("sasda","ROMA,Obihall","12-16 Dicembre 2017","RF45QZ"));

    return mockEventi;
    }
}
