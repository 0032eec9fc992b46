/*
 * Fills an AdapterView from a list of strings, inflating one row per entry and showing the entry
 * in that row's text view. Each row keeps a holder as its plain tag so it can be reused, and it
 * also stores its position under a separate keyed tag. A click callback can be stored through
 * onItemClickListener.
 */
package wcs.gamestore.ui.sell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import wcs.gamestore.R;
import wcs.gamestore.utlis.StringUtil;

public class FilterPopAdapter extends BaseAdapter {

    private List<String> mlist;
    private LayoutInflater inflater;
    private OnItemClick monItemClick;

    /**
     * The list is kept by reference, so changes to it appear only after the caller notifies the
     * adapter that the data changed.
     */
    public FilterPopAdapter(List<String> mlist, Context context) {
        this.mlist = mlist;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    @Override
    public Object getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an entry's id changes when entries are added or
        // removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder itemHolder;
        // A new row gets a holder stored as its plain tag; a recycled row reuses that holder and
        // skips the view lookup.
        if (convertView == null) {
            itemHolder = new ItemHolder();
            convertView = inflater.inflate(R.layout.item_pw_select, parent, false);
            itemHolder.mtvAccount = (TextView) convertView.findViewById(R.id.tv_account);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }
        // The position goes under a keyed tag, separate from the holder tag, so code holding the
        // view can read which entry it currently shows.
        convertView.setTag(R.id.tag_position, position);
        // Blank entries show no text, so a recycled row drops the text of the item it showed
        // before.
        if (StringUtil.isNotBlank(mlist.get(position))) {
            itemHolder.mtvAccount.setText(mlist.get(position));
        } else {
            itemHolder.mtvAccount.setText("");
        }

        return convertView;
    }

    public void onItemClickListener(OnItemClick onItemClick) {
        this.monItemClick = onItemClick;
    }

    public interface OnItemClick {
        public void itemClick(View view, int position, long id);
    }

    public class ItemHolder {
        public TextView mtvAccount;
    }

}
