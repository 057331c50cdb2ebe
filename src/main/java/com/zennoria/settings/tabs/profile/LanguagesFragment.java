/*
 * Lists the assistant languages as single-choice rows and stores the chosen one's ISO code in
 * AppSettings. getLanguageModelsList builds one LanguageModel per AppSettings.AppLanguages entry,
 * flagging the one equal to AppSettings.AssistantLanguage, and the inner adapter draws those
 * models into recycled rows. preSelectedIndex is shared by the list builder, the adapter and the
 * click handler: it holds the selected row, or -1 for none, and a click moves the flag from that
 * row to the clicked one. An intent extra controls a notice about missing voice data, and a button
 * opens the text-to-speech data installer.
 */
package com.zennoria.settings.tabs.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zennoria.R;
import com.zennoria.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LanguagesFragment extends Fragment {
    /**
     * Boolean intent extra key; when true the missing voice data notice is shown.
     */
    public static final String LANGUAGE_DATA_MISSING = "LanguageDataMissing";

    private LanguageModelAdapter languageModelAdapter;
    /**
     * Index of the row whose isSelected is true, or -1 before any is found.
     */
    private int preSelectedIndex = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_languages, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean showNoVoiceData = requireActivity()
                .getIntent()
                .getBooleanExtra(LANGUAGE_DATA_MISSING, false);

        if(showNoVoiceData) {
            // The notice stays hidden unless the extra is present and true, since the read
            // defaults to false.
            getView().findViewById(R.id.voice_data_missing).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.voice_data_missing).setVisibility(View.GONE);
        }

        getView().findViewById(R.id.manage_voice_data_button).setOnClickListener((buttonView) -> {
            Intent installIntent = new Intent();
            // Asks for the text-to-speech data install screen, limited by setPackage to the one
            // named engine package.
            installIntent.setAction( TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            installIntent.setPackage("com.google.android.tts");
            startActivity(installIntent);
        });

        List<LanguageModel> models = getLanguageModelsList();

        // The adapter keeps this same list object, so the click handler's edits to models are the
        // data the adapter draws.
        languageModelAdapter = new LanguageModelAdapter(getContext(), models);

        ListView modelsListView = view.findViewById(R.id.listview_languages);
        modelsListView.setAdapter(languageModelAdapter);

        // when the user click on a layout it should select the radio button
        // and update the view
        modelsListView.setOnItemClickListener((adapter, clickedView, position, id) -> {
            // Clicking the row that is already selected does nothing. A click flips the
            // isSelected flags and records the new row in preSelectedIndex.
            if(preSelectedIndex != position) {
                // uncheck the previous
                if(preSelectedIndex != -1) {
                    // E.g. with row 2 selected and row 0 clicked, row 2 is cleared here and row 0
                    // is flagged below. preSelectedIndex then becomes 0 and row 0's ISO code is
                    // saved.
                    LanguageModel model = models.get(preSelectedIndex);
                    model.isSelected = false;
                    models.set(preSelectedIndex, model);
                }

                // check the new one
                LanguageModel model = models.get(position);
                model.isSelected = true;
                models.set(position, model);
                preSelectedIndex = position;

                // update the adapter
                languageModelAdapter.update(models);

                // update the assistant language in the settings
                AppSettings.setAssistantLanguage(model.languageIso, requireContext());
            }
        });
    }


    public List<LanguageModel> getLanguageModelsList() {
        List<LanguageModel> languageList = new ArrayList<>();

        // Row order follows the map's iteration order; each key is the shown name and each value
        // the ISO code compared with the current assistant language.
        for(Map.Entry<String, String> entry: AppSettings.AppLanguages.entrySet()) {
            LanguageModel model = new LanguageModel();
            model.languageName = entry.getKey();
            model.languageIso = entry.getValue();
            // If several entries match, each is flagged and the last one's index wins; if none
            // match, preSelectedIndex keeps its earlier value, -1 on first load.
            model.isSelected = AppSettings.AssistantLanguage.equals(entry.getValue());
            // Recorded here too, as the row may be off-screen and never drawn.
            if (model.isSelected) preSelectedIndex = languageList.size();

            languageList.add(model);
        }

        return languageList;
    }




    /**
     * Draws each LanguageModel as a row with a name and a radio button, reusing recycled row views
     * through the holder stored as their tag.
     */
    public class LanguageModelAdapter extends BaseAdapter {
        private List<LanguageModel> languageModels;
        private final Context context;

        public LanguageModelAdapter(Context context, List<LanguageModel> languageModels) {
            this.context = context;
            this.languageModels = languageModels;
        }

        @Override
        public int getCount() {
            return languageModels.size();
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public Object getItem(int i) {
            return languageModels.get(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LanguageModelHolder holder = null;

            // A null view means no recycled row is available, so a new one is inflated and its
            // child views are looked up once into a holder.
            if(view == null) {
                LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

                view = layoutInflater.inflate(R.layout.language_model, viewGroup, false);

                holder = new LanguageModelHolder();
                holder.languageName = view.findViewById(R.id.languageName);
                holder.isSelected = view.findViewById(R.id.isSelected);

                view.setTag(holder); // tag it for future view
            } else {
                holder = (LanguageModelHolder)view.getTag();
            }

            LanguageModel model = languageModels.get(i);

            // check if its selected
            if(model.isSelected) {
                // Drawing a flagged row also records its position, keeping preSelectedIndex in
                // line with what is shown.
                preSelectedIndex = i;
            }

            // set the view data
            holder.languageName.setText(model.languageName);
            // Checked state is set on every bind, since a recycled row may still show a previous
            // row's state.
            holder.isSelected.setChecked(model.isSelected);

            return view;
        }

        public void update(List<LanguageModel> models) {
            // notifyDataSetChanged makes the ListView rebind its visible rows and redraw the moved
            // selection.
            languageModels = models;
            notifyDataSetChanged();
        }
    }


    /**
     * Caches a row's child views so getView skips findViewById on recycled rows.
     */
    public static class LanguageModelHolder {
        public TextView languageName;
        public RadioButton isSelected;
    }


    /**
     * Plain row data; isSelected is the only field the click handler changes.
     */
    public static class LanguageModel {
        public String languageIso;
        public String languageName;
        public boolean isSelected;
    }
}
