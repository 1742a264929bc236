package it.talnolia.mobile.n21.dao;

import androidx.recyclerview.widget.DiffUtil;

import it.talnolia.mobile.n21.R;

import java.util.Objects;

/**
 * A saved payment card: id is the Stripe payment method id, preferred is 1 for the default card.
 */
public class StripeCard {

    private String id;
    private String brand;
    private String lastdigit;
    private int expmonth;
    private int expyear;
    private int preferred;

    public String getId() {
        return id;
    }

    public String getBrand() {
        return brand;
    }

    public String getLastdigit() {
        return lastdigit;
    }

    public int getExpmonth() {
        return expmonth;
    }

    public int getExpyear() {
        return expyear;
    }

    public boolean isPreferred() {
        return preferred == 1;
    }

    /**
     * Drawable for a lowercase brand. There is no art per brand, so every brand gets the generic
     * card icon.
     */
    public static int getCardImage(String brand) {
        return R.drawable.card_icon;
    }

    public static DiffUtil.ItemCallback<StripeCard> DIFF_UTIL_STRIPE_CARD = new DiffUtil.ItemCallback<StripeCard>() {
        @Override
        public boolean areItemsTheSame(StripeCard oldItem, StripeCard newItem) {
            return Objects.equals(oldItem.id, newItem.id);
        }

        @Override
        public boolean areContentsTheSame(StripeCard oldItem, StripeCard newItem) {
            return Objects.equals(oldItem.brand, newItem.brand)
                    && Objects.equals(oldItem.lastdigit, newItem.lastdigit)
                    && oldItem.expmonth == newItem.expmonth
                    && oldItem.expyear == newItem.expyear
                    && oldItem.preferred == newItem.preferred;
        }
    };
}
