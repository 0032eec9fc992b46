package wcs.gamestore.ui.sell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import wcs.gamestore.R;
import wcs.gamestore.model.GameBean;
import wcs.gamestore.widget.bar.InitialBean;

/**
 * Shows one row per InitialBean group, and each row holds a nested three-column grid of that
 * group's games. Every bind builds a fresh GameInitialAdapter over the group's list and passes on
 * this adapter's type, so a tap on a game in any group opens the screen that type selects.
 */
public class GameSelectAdapter extends RecyclerView.Adapter<GameSelectAdapter.ViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<InitialBean> mDatas;
    private int type;

    public GameSelectAdapter(Context mContext, List<InitialBean> mDatas, int type) {
        this.mContext = mContext;
        this.mDatas = mDatas;
        this.mInflater = LayoutInflater.from(mContext);
        this.type = type;
    }

    @Override
    public GameSelectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View myView = mInflater.inflate(R.layout.sell_item_game_select, parent, false);
        return new ViewHolder(myView);
    }

    @Override
    public void onBindViewHolder(GameSelectAdapter.ViewHolder holder, int position) {
        // A new layout manager and adapter are set on every bind, so a recycled row drops the
        // previous group's grid and shows only the current group.
        holder.game_select_rv_type.setLayoutManager(new GridLayoutManager(mContext, 3));
        // A group whose list is null gives an empty grid, because the inner adapter counts a null
        // list as zero items.
        ArrayList<GameBean> data = mDatas.get(position).getData();
        GameInitialAdapter adapter = new GameInitialAdapter(mContext, data, type);
        holder.game_select_rv_type.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        // A null group list counts as empty.
        return mDatas != null ? mDatas.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        RecyclerView game_select_rv_type;

        public ViewHolder(View itemView) {
            super(itemView);

            game_select_rv_type = (RecyclerView) itemView.findViewById(R.id.game_select_rv_type);

        }
    }
}
