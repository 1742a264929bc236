/*
 * Holds one recipient row and the selected flag that the activity's tap handler toggles and
 * clears; equality goes by user id, so rows from different searches match.
 */
package it.talnolia.mobile.n21.activities.omaggio;

import it.talnolia.mobile.n21.dao.User;

import java.util.Objects;

/**
 * Wraps a User with a selected flag for the recipient list. user must be non-null for equals,
 * hashCode and the name getters.
 */
public class UserSelection {

    private boolean selected;
    private User user;

    public UserSelection(){}

    public UserSelection(User user, boolean selected){
        this.selected = selected;
        this.user = user;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void toggle(){
        selected = !selected;
    }

    /**
     * Returns the denominazione unless it is null or only whitespace; in that case the full name
     * is used.
     */
    public String getNomeCognomeOrDenominazione() {
        if(user.getDenominazione() == null || user.getDenominazione().trim().isEmpty()) {
            return user.getFullname();
        }else
            return user.getDenominazione();
    }

    /**
     * Falls back to " - " when there is no parent user or the parent's last name is null.
     */
    public String getSponsorName() {
        if( user.getPrnt() != null && user.getPrnt().getLname() != null){
            return user.getPrnt().getLname();
        }
        return " - ";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserSelection)) return false;
        UserSelection userSelecting = (UserSelection) o;
        // Ids are compared with Objects.equals, so two users with null ids count as equal;
        // hashCode uses the same id to stay consistent with this.
        return Objects.equals(user.getId(), userSelecting.user.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(user.getId());
    }
}
