/*
 * Carries a guest's name, role and settato flag between Android components through Parcelable.
 * writeToParcel and the protected parcel constructor must handle the three fields in the same
 * order.
 */
package it.talnolia.mobile.n21.dao;

import android.os.Parcel;
import android.os.Parcelable;

public class Guest implements Parcelable {

    private boolean settato;
    private String nome;
    private String role;

    public Guest() {
    }

    public Guest(String nome, String role) {
        this.nome = nome;
        this.role = role;
    }

    public boolean isSettato() {
        return settato;
    }

    public void setSettato(boolean settato) {
        this.settato = settato;
    }

    public String getNome() {
        // A null name reads as an empty string, though the field itself stays null and is
        // parcelled as null.
        return nome == null ? "" : nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as one byte, 1 for true, and reading treats any non-zero byte as
        // true.
        dest.writeByte(this.settato ? (byte) 1 : (byte) 0);
        dest.writeString(this.nome);
        dest.writeString(this.role);
    }

    protected Guest(Parcel in) {
        this.settato = in.readByte() != 0;
        this.nome = in.readString();
        this.role = in.readString();
    }

    public static final Parcelable.Creator<Guest> CREATOR = new Parcelable.Creator<Guest>() {
        @Override
        public Guest createFromParcel(Parcel source) {
            return new Guest(source);
        }

        @Override
        public Guest[] newArray(int size) {
            return new Guest[size];
        }
    };
}
