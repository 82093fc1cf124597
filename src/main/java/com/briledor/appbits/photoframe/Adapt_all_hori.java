/*
 * Shows each drawable resource id from an int array as a tappable image in a RecyclerView row
 * inflated from horry_adapt. Creating a view holder stores that view's Context in the adapter-wide
 * field, and binding then uses it both for Glide and for handling taps. A tap passes the
 * zero-based position to showOverlay on an ImageFrames, ImageFramesBangla or ImageLayers host.
 * From any other host it opens ImageFrames with the one-based position.
 */
package com.briledor.appbits.photoframe;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class Adapt_all_hori extends RecyclerView.Adapter<Adapt_all_hori.MyViewHolder> {
    /**
     * Set by each new holder from its view rather than by the constructor, so it is filled before
     * any bind runs.
     */
    private Context context;
    private int[] drawableIds;

    /**
     * The array is stored by reference; its length is the item count and each position indexes it
     * directly.
     */
    public Adapt_all_hori(int[] fullList) {
        this.drawableIds = fullList;
    }
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageFrame;

        public MyViewHolder(View view) {
            super(view);
            imageFrame = view.findViewById(R.id.frameImg);
            context = view.getContext();
        }
    }

    @Override
    public void onBindViewHolder(Adapt_all_hori.MyViewHolder holder, final int position) {
        Glide.with(this.context).load(drawableIds[position]).apply(new RequestOptions().fitCenter().centerInside()).into(holder.imageFrame);
        holder.imageFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host checks run in order and the first match wins.
                if(context instanceof ImageFrames) {
                    ((ImageFrames) context).showOverlay(position);
                }else  if(context instanceof ImageFramesBangla) {
                    ((ImageFramesBangla) context).showOverlay(position);
                }else  if(context instanceof ImageLayers) {
                    ((ImageLayers) context).showOverlay(position);
                }else {
                    Intent gotoRespectiveCategory = new Intent(context, ImageFrames.class);
                    // The extra is a one-based string, e.g. position 0 becomes "1".
                    gotoRespectiveCategory.putExtra("position", ""+(position+1));
                    context.startActivity(gotoRespectiveCategory);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.drawableIds.length;
    }

    @Override
    public Adapt_all_hori.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horry_adapt, parent, false);

        return new Adapt_all_hori.MyViewHolder(v);
    }
}
