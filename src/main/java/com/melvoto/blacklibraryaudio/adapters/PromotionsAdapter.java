/*
 * Shows promo banners in an endlessly looping RecyclerView, using InfiniteAdapter to map any
 * position back onto the promo list and to size each banner from the recycler width. Each holder
 * keeps its promo and reports it with its cover view when tapped.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.models.Promo;

import java.util.ArrayList;
import java.util.List;

public class PromotionsAdapter extends InfiniteAdapter<PromotionsAdapter.PromotionHolder> {
    //region Member Data
    private OnPromotionClickedListener itemClickedListener;
    private List<Promo> promotions = new ArrayList<>();
    //endregion

    //region Constructors
    public PromotionsAdapter(OnPromotionClickedListener listener) {
        setHasStableIds(true);
        this.itemClickedListener = listener;
        // Height becomes width divided by 2.04: with a 1000 px recycler and the default 0.8 fill,
        // a banner is 800 by 392 px.
        setAspectRatio(2.04f);
    }
    //endregion

    //region Regular Methods
    public void setData(List<Promo> promotions) {
        // Keeps the caller's list itself rather than a copy.
        this.promotions = promotions;
        notifyDataSetChanged();
    }
    //endregion

    //region Adapter Overrides
    @Override
    public long getItemId(int position) {
        // Reduces the position modulo the promo count, so every repeat of a promo reports the same
        // id, taken from its id string's hash.
        String id = promotions.get(position % getDistinctItemCount()).getId();
        return id.hashCode();
    }

    @Override
    public PromotionHolder onCreateViewHolderSub(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_promotion, parent, false);
        return new PromotionHolder(view);
    }

    @Override
    public void onBindViewHolderDistinct(PromotionHolder holder, int position) {
        // The position is already reduced to the promo range by InfiniteAdapter.
        holder.setupWithModel(promotions.get(position));
    }

    @Override
    public int getDistinctItemCount() {
        return promotions.size();
    }
    //endregion

    //region Inner Classes
    public class PromotionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SimpleDraweeView cover;
        private Promo promo;

        public PromotionHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.promotion_image);
            itemView.setOnClickListener(this);
        }

        public void setupWithModel(Promo promotion) {
            this.promo = promotion;

            if (Build.VERSION.SDK_INT >= 21) {
                // Transition names need API 21; naming the cover by promo id lets a shared element
                // transition match this cover.
                cover.setTransitionName(promo.getId());
            }

            cover.setImageURI(promotion.getImage());
        }

        @Override
        public void onClick(View v) {
            itemClickedListener.onPromotionClicked(promo, cover);
        }
    }
    //endregion

    //region Interfaces
    public interface OnPromotionClickedListener {
        void onPromotionClicked(Promo promo, ImageView imageView);
    }
    //endregion
}
