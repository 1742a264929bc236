package it.talnolia.mobile.n21.activities.omaggio;

import it.talnolia.mobile.n21.dao.User;

import java.util.Objects;

/**
 * Wraps a User with a selected flag for the recipient list. u must be non-null for equals,
 * hashCode and the name getters.
 */
public class UserSelection {

    private boolean selected;
    private User u;

    public UserSelection(){}

    public UserSelection(User u, boolean selected){
        this.selected = selected;
        this.u = u;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public User getU() {
        return u;
    }

    public void setU(User u) {
        this.u = u;
    }

    public void toggle(){
        selected = !selected;
    }

    public String getNomeCognomeOrDenominazione() {
        // A null or blank denominazione falls back to the full name.
        if(u.getDenominazione() == null || u.getDenominazione().trim().isEmpty()) {
            return u.getFullname();
        }else
            return u.getDenominazione();
    }

    public String getSponsorName() {
        if( u.getPrnt() != null && u.getPrnt().getLname() != null){
            return u.getPrnt().getLname();
        }
        // Placeholder used when there is no parent or the parent has no last name.
        return " - ";
    }

    /**
     * Equality and hash use only the user id and ignore the selected flag, so a row matches its
     * toggled copy.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserSelection)) return false;
        UserSelection userSelecting = (UserSelection) o;
        return Objects.equals(u.getId(), userSelecting.u.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(u.getId());
    }
}
