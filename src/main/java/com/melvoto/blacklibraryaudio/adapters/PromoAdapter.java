/*
 * Feeds a ViewPager with promo banner pages, padding the real pages with a copy of the last promo
 * before the first and of the first after the last so paging can wrap around. An empty list shows
 * one placeholder page instead. update replaces the list and forces every page to be rebuilt;
 * tapping a banner passes the promo looked up by id and the banner view to the listener.
 */
package com.melvoto.blacklibraryaudio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvoto.blacklibraryaudio.R;
import com.melvoto.blacklibraryaudio.models.Promo;
import com.melvoto.blacklibraryaudio.models.collections.PromoCollection;

import java.util.ArrayList;
import java.util.List;

public class PromoAdapter extends PagerAdapter {
    private List<Promo> promos = new ArrayList<>();
    private OnPromotionClickedListener listener;

    public PromoAdapter(OnPromotionClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        //one placeholder page when empty, otherwise an extra wrap-around page at each end
        int count = promos.size();

        // For example, 3 promos give 5 pages, and none give 1 placeholder.
        if (count == 0) {
            count = 1;
        } else {
            count += 2;
        }

        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its root view, so the pager matches them by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (promos.size() == 0) {
            //show no promos
            TextView text = (TextView) LayoutInflater.from(container.getContext()).inflate(R.layout.row_promotion_empty, container, false);
            container.addView(text);
            return text;
        } else {
            final SimpleDraweeView promoView = (SimpleDraweeView) LayoutInflater.from(container.getContext()).inflate(R.layout.row_promotion, container, false);
            Promo promo;

            // With 3 promos, pages 0 to 4 show promos 2, 0, 1, 2, 0: each end mirrors the opposite
            // real promo.
            if (position == 0) {
                promo = promos.get(promos.size() - 1);
            } else if (position == getCount() - 1) {
                promo = promos.get(0);
            } else {
                promo = promos.get(position - 1);
            }

            promoView.setImageURI(promo.getImage());

            // Only the id is captured, so the click resolves the promo through a new
            // PromoCollection at tap time rather than using the bound object.
            final String id = promo.getId();
            promoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPromotionClicked(new PromoCollection().get(id), promoView);
                }
            });
            container.addView(promoView);
            return promoView;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt on update, so the placeholder page does not outlive the promos.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void update(List<Promo> promotions) {
        // The promos are copied into the adapter's own list, so later changes to the caller's list
        // do not show.
        promos.clear();
        promos.addAll(promotions);
        notifyDataSetChanged();
    }

    //region Interfaces
    public interface OnPromotionClickedListener {
        void onPromotionClicked(Promo promo, ImageView imageView);
    }
    //endregion
}
