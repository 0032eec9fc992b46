package wcs.gamestore.ui.sell;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import wcs.gamestore.R;
import wcs.gamestore.model.GameBean;
import wcs.gamestore.ui.store.GameFilterActivity;

/**
 * Shows a grid of games, each row with the same fixed remote image and the game's name. The type
 * given to the constructor decides what a tap does: 1 opens the game filter screen with "name" and
 * "id" extras, 2 opens the trading screen with "gameType" and "gameName" extras, and any other
 * value does nothing. Both screens receive the game's type, but under different extra keys.
 */
public class GameInitialAdapter extends RecyclerView.Adapter<GameInitialAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<GameBean> data;
    private int type;

    /**
     * The list is held by reference, not copied, so later changes to it affect what the grid
     * shows.
     */
    public GameInitialAdapter(Context mContext, ArrayList<GameBean> data, int type) {
        this.mContext = mContext;
        this.data = data;
        this.mInflater = LayoutInflater.from(mContext);
        this.type = type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View myView = mInflater.inflate(R.layout.sell_item_game_initial, parent, false);
        return new ViewHolder(myView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The image address is a constant, so every row shows the same picture whatever game it
        // holds.
        Glide.with(mContext).load("https://manhua.qpic.cn/vertical/0/07_22_36_afe651da2ab940d0e257a1ec894bd992_1504795010150.jpg/420").into(holder.game_iv_logoUrl);
        holder.game_tv_name.setText(data.get(position).getGameName());
        // The listener captures the position at bind time, so a tap reads whichever game sits at
        // that index in the list when it is clicked.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 1) {
                    Intent intent = new Intent(mContext, GameFilterActivity.class);
                    intent.putExtra("name", data.get(position).getGameName());
                    intent.putExtra("id", data.get(position).getGameType());
                    mContext.startActivity(intent);
                } else if (type == 2) {
                    Intent intent = new Intent(mContext, TradingActivity.class);
                    intent.putExtra("gameType", data.get(position).getGameType());
                    intent.putExtra("gameName", data.get(position).getGameName());
                    mContext.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return data != null ? data.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView game_iv_logoUrl;
        TextView game_tv_name;

        public ViewHolder(View itemView) {
            super(itemView);

            game_iv_logoUrl = (ImageView) itemView.findViewById(R.id.game_iv_logoUrl);
            game_tv_name = (TextView) itemView.findViewById(R.id.game_tv_name);

        }

    }
}
