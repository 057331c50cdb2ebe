/*
 * Shows a single-choice list of installed apps, drawn from a package allow-list that a subclass
 * supplies, and lets the user pick one as the default. onViewCreated builds the row models with
 * getApplicationModelList, gives them to ApplicationModelAdapter, and wires clicks that move the
 * isDefault flag from one model to another. The fragment and its inner adapter share
 * preSelectedIndex: the adapter records it when it draws the default row, and the click handler
 * reads it to clear the old choice. Subclasses supply the layout, the list id, the allow-list, and
 * how the chosen package is read and saved.
 */
package com.zennoria.settings.tabs.services;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zennoria.R;

import java.util.ArrayList;
import java.util.List;

abstract public class DefaultAppListFragment extends Fragment {

    /**
     * Position of the row flagged as default, or -1 while none is known. getView and the click
     * handler both write it.
     */
    private int preSelectedIndex = -1;

    /**
     * Data for one row. isDefault decides whether that row's radio button is checked.
     */
    public static class ApplicationModel {
        public Drawable icon;
        public String packageName;
        public String name;
        public boolean isDefault;
    }

    /**
     * Caches a row's child views in its tag so that recycled rows skip the findViewById lookups.
     */
    public static class ApplicationModelHolder {
        public RadioButton isDefault;
        public TextView name;
        public ImageView icon;
    }

    /**
     * Declared as an inner, non-static class so that getView can write the enclosing fragment's
     * preSelectedIndex.
     */
    public class ApplicationModelAdapter extends BaseAdapter {
        private List<ApplicationModel> applicationModels;
        private final Context context;


        public ApplicationModelAdapter(Context context, List<ApplicationModel> applicationModels) {
            this.context = context;
            this.applicationModels = applicationModels;
        }

        @Override
        public int getCount() {
            return applicationModels.size();
        }

        @Override
        public Object getItem(int index) {
            return applicationModels.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across calls to update.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ApplicationModelHolder viewHolder;

            // A new row is inflated only when there is no recycled view. Otherwise the holder
            // stored in the recycled view's tag is reused.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.application_model, parent, false);

                viewHolder = new ApplicationModelHolder();
                viewHolder.icon = rowView.findViewById(R.id.appIcon);
                viewHolder.name = rowView.findViewById(R.id.appName);
                viewHolder.isDefault = rowView.findViewById(R.id.isDefault);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ApplicationModelHolder) rowView.getTag();
            }

            ApplicationModel model = applicationModels.get(position);
            // Learns the default position while drawing. If row 2 is flagged, drawing it sets
            // preSelectedIndex to 2 before any click happens.
            if (model.isDefault) {
                preSelectedIndex = position;
            }

            viewHolder.name.setText(model.name);
            viewHolder.icon.setImageDrawable(model.icon);
            viewHolder.isDefault.setChecked(model.isDefault);

            return rowView;
        }

        /**
         * Swaps in the given list and redraws. The click handler passes back the same list
         * instance it has just changed.
         */
        public void update(List<ApplicationModel> applicationModels) {
            this.applicationModels = applicationModels;
            notifyDataSetChanged();
        }
    }

    private ApplicationModelAdapter applicationAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(layoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The lambda below captures this list and changes these same model objects in place.
        List<ApplicationModel> applications = getApplicationModelList();
        applicationAdapter = new ApplicationModelAdapter(getContext(), applications);

        ListView applicationsListView = view.findViewById(listViewId());
        applicationsListView.setAdapter(applicationAdapter);
        applicationsListView.setOnItemClickListener((parent, v, position, id) -> {
            // Tapping the row that is already selected does nothing, so defaultAppChanged is not
            // called again for the same package.
            if (preSelectedIndex != position) {
                // A value of -1 means no default row has been seen yet, so there is nothing to
                // clear. For example, with row 0 as the default and a tap on row 2, row 0 is
                // cleared, row 2 is flagged, and preSelectedIndex becomes 2.
                if (preSelectedIndex != -1) {
                    ApplicationModel preSelected = applications.get(preSelectedIndex);
                    preSelected.isDefault = false;
                    applications.set(preSelectedIndex, preSelected);
                }
                ApplicationModel selected = applications.get(position);
                selected.isDefault = true;
                applications.set(position, selected);
                preSelectedIndex = position;

                // Saves the new package before the list is redrawn with the moved check mark.
                defaultAppChanged(selected.packageName);
                applicationAdapter.update(applications);
            }
        });
    }

    /**
     * Return a list of application models for the installed applications that are in the allowed packages list.
     *
     * @return a list of applications with the relevant info.
     */
    public List<ApplicationModel> getApplicationModelList() {
        // Keeps only installed apps whose package is in the allow-list, in the order
        // PackageManager returns them. An allowed package that is not installed gets no row, and
        // the result is empty if none is installed.
        List<ApplicationModel> installedApplicationList = new ArrayList<>();
        PackageManager packageManager = requireContext().getPackageManager();

        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);

        for(ApplicationInfo appInfo: packages) {
            if (allowedPackagesList().contains(appInfo.packageName)) {
                // Package names are unique among installed apps, so at most one model matches the
                // stored default and gets flagged.
                String defaultApp = defaultAppPackageName();
                ApplicationModel app = new ApplicationModel();
                app.name = packageManager.getApplicationLabel(appInfo).toString();
                app.packageName = appInfo.packageName;
                app.icon = appInfo.loadIcon(packageManager);
                app.isDefault = defaultApp.equals(app.packageName);
                installedApplicationList.add(app);
            }
        }
        return installedApplicationList;
    }

    /**
     * Hooks that each subclass fills in: the layout and list ids, saving and reading the default,
     * and the packages offered.
     */
    public abstract int layoutId();
    public abstract int listViewId();
    public abstract void defaultAppChanged(String packageName);
    public abstract String defaultAppPackageName();
    public abstract List<String> allowedPackagesList();
}
