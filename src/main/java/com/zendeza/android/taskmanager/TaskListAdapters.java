/*
 * Binds rows of AppEntity (icon, name, memory figure) to a ListView. Rows come either from
 * DetailProcess objects, which are converted into AppEntity on construction or in updateList, or
 * from ready AppEntity lists that are copied as given. Both update paths replace the backing list
 * and call notifyDataSetChanged; TaskManager calls them from its main-thread Handler. getView
 * recycles row views through a ViewHolder tag, greys out names found in Utils.unkill_list, and
 * attaches a click handler that opens the task menu dialog for the row's package.
 */
package com.zendeza.android.taskmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.android.onekeyclean.tools.MiscUtil;
import com.zendeza.android.onekeyclean.tools.Utils;

import java.util.ArrayList;

public class TaskListAdapters
{
    public static final class ProcessListAdapter extends BaseAdapter
    {
        /**
         * Every constructor and update assigns a new list object owned by the adapter, so later
         * changes to the caller's list reach the display only through the next update call.
         */
        private ArrayList<AppEntity> list;
        Context ctx;

        public ProcessListAdapter(Context context,ArrayList<DetailProcess> list)
        {
            ctx = context;
            DpList2AppEntityList(list);
        }

        public void DpList2AppEntityList(ArrayList<DetailProcess> list)
        {
            // Converting from a clone means the loop walks a different list object from the one
            // the caller keeps.
            @SuppressWarnings("unchecked")
			ArrayList<DetailProcess> copy = (ArrayList<DetailProcess>)list.clone();
            this.list = new ArrayList<AppEntity>();

            for(DetailProcess dp : copy)
            {
                AppEntity ae = new AppEntity();
                // Loads an icon for every entry through ctx, which is why the first constructor
                // assigns ctx before calling this method.
                ae.setAppIcon(dp.getAppinfo().loadIcon(ctx.getPackageManager()));
                ae.setAppName(dp.getTitle());
                ae.setPackageName(dp.getPackageName());
                ProcessInfo.PsRow row = dp.getPsrow();
                // A process without a ps row shows 0M instead of failing on the null.
                if (row == null) {
                    ae.setMemorySize(0);
                } else {
                  
                    // Divides row.mem by 1024 and casts the result to int; getView appends "M" to
                    // this figure.
                    ae.setMemorySize((int) Math.ceil(row.mem / 1024));
                }
                this.list.add(ae);
            }
        }

        /**
         * Takes AppEntity rows as they are, copying only the list. TaskManager uses this path on
         * API 21 and above.
         */
        public ProcessListAdapter(ArrayList<AppEntity> list,TaskManager context)
        {
        	@SuppressWarnings("unchecked")
			ArrayList<AppEntity> copy = (ArrayList<AppEntity>)list.clone();
            this.list=copy;
            ctx = context;
        }

        /**
         * Rebuilds every AppEntity, icons included, from the new process list before redrawing.
         */
        public void updateList(ArrayList<DetailProcess> list) {
            DpList2AppEntityList(list);
            notifyDataSetChanged();
        }

        public void updateAEList(ArrayList<AppEntity> list) {
            @SuppressWarnings("unchecked")
			ArrayList<AppEntity> copy=(ArrayList<AppEntity>)list.clone();
            this.list=copy;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @SuppressLint("InflateParams")
		@Override
        public View getView(int position, View convertView,
                            ViewGroup parent)
        {
            ViewHolder holder = null;
            // A null convertView means there is no row to recycle. Inflate one and cache its three
            // child views in a ViewHolder tag so later binds skip findViewById.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.list_main, null);

                holder=new ViewHolder();
                holder.icon=(ImageView) convertView.findViewById(R.id.list_icon);
                holder.text_name=(TextView) convertView.findViewById(R.id.list_name);
                holder.text_size=(TextView)convertView.findViewById(R.id.list_size);

                convertView.setTag(holder);
            }
            else
            {
                holder=(ViewHolder)convertView.getTag();
            }
            convertView.setVisibility(View.VISIBLE);
            // Guards against a position past the end of the list. Such a row is returned with
            // whatever it showed before.
            if(position<list.size())
            {
                final AppEntity ae=list.get(position);
                // The colour is set in both branches because a recycled row keeps the colour from
                // its last use.
                if(Utils.unkill_list.contains(ae.getPackageName())){
                    holder.text_name.setTextColor(Color.GRAY);
                }
                else{
                    holder.text_name.setTextColor(Color.BLACK);
                }
                try
                {
                    holder.icon.setImageDrawable(ae.getAppIcon());
                    holder.text_name.setText(ae.getAppName());
                    holder.text_size.setText(ae.getMemorySize()+"M");
                    // A new listener replaces the one from the row's previous position on each
                    // bind, so a click acts on the entity now shown.
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            v.setBackgroundColor(Color.YELLOW);
                            // getLaunchIntentForPackage returns null for a package with no
                            // launcher activity, so the dialog can receive a null intent.
                            MiscUtil.getTaskMenuDialog(
                                    ctx,
                                    ae.getPackageName(),
                                    ctx.getPackageManager().getLaunchIntentForPackage(
                                            ae.getPackageName()), v, 0);

                        }
                    });
                }
                catch (Exception e)
                {

                    // A binding error is printed and the row is returned partly filled.
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    }

    /**
     * Caches a row's three child views; each instance lives in its row view's tag.
     */
    private static class ViewHolder
    {
        ImageView icon;
        TextView text_name;
        TextView text_size;

    }
}
