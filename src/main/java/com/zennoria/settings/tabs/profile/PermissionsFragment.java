/*
 * Shows the app's missing permissions in two lists, mandatory and optional, and asks for them
 * either one row at a time or all mandatory ones at once. getPermissionModels builds a fresh
 * PermissionModel list from live system state on every call, and the missing-list filters and
 * hasMandatoryPermissions all derive from it. Special permissions open a system settings screen
 * through an intent, while runtime ones go through the Activity Result permission contracts. Every
 * result callback rebuilds both adapters from a new query, and once all mandatory permissions are
 * granted outside SettingsActivity the host activity is finished and relaunched with its own
 * intent.
 */
package com.zennoria.settings.tabs.profile;

import static androidx.core.content.ContextCompat.checkSelfPermission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zennoria.R;
import com.zennoria.notification.NotificationService;
import com.zennoria.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The three launchers are registered in field initializers, so registration happens while the
 * fragment is being constructed, before it is created, as the Activity Result API requires.
 */
public class PermissionsFragment extends Fragment {
    // Списки недостающих разрешений
    private PermissionModelAdapter nonMandatoryPermissionModelAdapter;
    private PermissionModelAdapter mandatoryPermissionModelAdapter;
    // Проверка результата обратного вызова
    private boolean lastPermissionRequestResponded;
    /**
     * The model whose request is in flight; the runtime-permission callback reads its
     * effectsDescription for the denial dialog.
     */
    private PermissionModel lastPermissionRequested;
    /**
     * Copied from the last requestPermission call: true for row clicks, false for queued special
     * screens, so only a row-picked runtime permission that is denied shows the explanation
     * dialog.
     */
    private boolean showDialog;
    // Special permissions a bulk request has still to open, one settings screen at a time.
    private final List<PermissionModel> pendingSpecialPermissions = new ArrayList<>();

    /**
     * Receives the return from any special-permission settings screen. Order matters here:
     * lastPermissionRequestResponded is set back to true before the next queued model is
     * requested, because requestPermission ignores calls while it is false, and the isFinishing
     * check stops the queue once the activity has just been finished for a restart.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The exact-class comparison means only SettingsActivity itself is exempt, so
                    // a subclass of it would be restarted too; the restart finishes the host and
                    // starts a new instance with the same intent while the fragment is still
                    // attached.
                    if (hasMandatoryPermissions(requireContext()) &&
                            requireActivity().getClass() != SettingsActivity.class) {
                        requireActivity().finish();
                        startActivity(requireActivity().getIntent());
                    }

                    lastPermissionRequestResponded = true;
                    // Each update re-queries the system, so a permission granted on the settings
                    // screen drops out of its list and the list's empty label can appear.
                    mandatoryPermissionModelAdapter.update(getMissingMandatoryPermissionModels());
                    nonMandatoryPermissionModelAdapter.update(getMissingNonMandatoryPermissionModels());
                    // Example: with assistant, overlay and policy missing, requestPermissions
                    // opens the assistant screen and leaves [overlay, policy]; its return opens
                    // overlay, leaving [policy]; the next return opens policy, and the third
                    // return finds the queue empty and the chain ends.
                    if (!pendingSpecialPermissions.isEmpty() && !requireActivity().isFinishing())
                        requestPermission(pendingSpecialPermissions.remove(0), false);
                });
    /**
     * Result of a single runtime request started by requestPermission; isGranted is the system's
     * answer for lastPermissionRequested.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // The dialog is not cancelable, so it stays until its button is pressed; its
                    // text joins the model's effect description with the manual-activation hint on
                    // a new line.
                    if (showDialog && !isGranted)
                        new AlertDialog.Builder(requireContext())
                                .setMessage(lastPermissionRequested.effectsDescription + "\n" + getString(R.string.permission_activate_manually))
                                .setCancelable(false)
                                .setPositiveButton("I understand!", (dialog, which) -> {})
                                .show();
                    // Same restart check as in the settings-screen callback, run after the dialog
                    // is created.
                    if (hasMandatoryPermissions(requireContext()) &&
                            requireActivity().getClass() != SettingsActivity.class) {
                        requireActivity().finish();
                        startActivity(requireActivity().getIntent());
                    }

                    // Clears the guard so the next row click is accepted; without it every later
                    // requestPermission call would be ignored.
                    lastPermissionRequestResponded = true;
                    mandatoryPermissionModelAdapter.update(getMissingMandatoryPermissionModels());
                    nonMandatoryPermissionModelAdapter.update(getMissingNonMandatoryPermissionModels());
                });
    /**
     * Result of the bulk runtime request from requestPermissions. It leaves
     * lastPermissionRequestResponded untouched because the bulk request never sets it to false,
     * and it ignores the per-permission results map, rebuilding both adapters from a fresh query
     * instead.
     */
    private final ActivityResultLauncher<String[]> requestPermissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                results -> {
                    if (hasMandatoryPermissions(requireContext()) &&
                            requireActivity().getClass() != SettingsActivity.class) {
                        requireActivity().finish();
                        startActivity(requireActivity().getIntent());
                    }

                    mandatoryPermissionModelAdapter.update(getMissingMandatoryPermissionModels());
                    nonMandatoryPermissionModelAdapter.update(getMissingNonMandatoryPermissionModels());
                });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_permissions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Устанавливаем значение по умолчанию
        lastPermissionRequestResponded = true;

        // Находим недостающие разрешения и добавляем их в оба списка
        nonMandatoryPermissionModelAdapter = new PermissionModelAdapter(getContext(), getMissingNonMandatoryPermissionModels());
        ListView nonMandatoryPermissionModelListView = view.findViewById(R.id.listview_permissions);
        nonMandatoryPermissionModelListView.setAdapter(nonMandatoryPermissionModelAdapter);
        // The clicked row is the one the adapter shows.
        nonMandatoryPermissionModelListView.setOnItemClickListener((parent, view1, position, id) -> requestPermission((PermissionModel) parent.getItemAtPosition(position), true));

        // Each adapter keeps the list it is given and only sees later changes through update,
        // which the launcher callbacks call after every result.
        mandatoryPermissionModelAdapter = new PermissionModelAdapter(getContext(), getMissingMandatoryPermissionModels());
        ListView mandatoryPermissionModelListView = view.findViewById(R.id.listview_mandatory_permissions);
        mandatoryPermissionModelListView.setAdapter(mandatoryPermissionModelAdapter);
        // Row clicks pass showDialog true, so a denied runtime permission explains its effect;
        // while an earlier request still awaits its callback, the click is ignored.
        mandatoryPermissionModelListView.setOnItemClickListener((parent, view1, position, id) -> requestPermission((PermissionModel) parent.getItemAtPosition(position), true));

        // Надписи, которые показываются, если в списке ничего не недостаёт
        TextView mandatoryPermissionsNotMissing = view.findViewById(R.id.mandatoryPermissionsNotMissing);
        TextView otherPermissionsNotMissing = view.findViewById(R.id.otherPermissionsNotMissing);

        // Each list shows its empty-state label while it is empty, after adapter updates too.
        if (getMissingMandatoryPermissionModels().size() == 0) {
            mandatoryPermissionsNotMissing.setVisibility(View.VISIBLE);
        }

        if (getMissingNonMandatoryPermissionModels().size() == 0) {
            otherPermissionsNotMissing.setVisibility(View.VISIBLE);
        }
        mandatoryPermissionModelListView.setEmptyView(mandatoryPermissionsNotMissing);
        nonMandatoryPermissionModelListView.setEmptyView(otherPermissionsNotMissing);
    }

    /**
     * Starts one request unless another is still awaiting its callback, in which case the call is
     * dropped, not queued. permissionActionName serves as the intent action for special models and
     * as the permission name for runtime ones.
     */
    public void requestPermission(PermissionModel permissionModel, boolean showDialog) {
        if (lastPermissionRequestResponded) {
            lastPermissionRequested = permissionModel;
            // Изначально для ВСЕХ разрешений значение равно true
            lastPermissionRequestResponded = false;
            this.showDialog = showDialog;

            if (permissionModel.isSpecialPermission && !permissionModel.isAllowed) {
                Intent intent = new Intent(permissionModel.permissionActionName);
                activityResultLauncher.launch(intent);
            } else if (!permissionModel.isSpecialPermission) {
                // Runtime requests are launched even when the model is already allowed; the
                // callback then refreshes the lists as usual.
                requestPermissionLauncher.launch(permissionModel.permissionActionName);
            }
        }
    }

    /**
     * Asks for every missing mandatory permission at once: special ones one at a time through
     * requestPermission, each after the previous screen returns, and all runtime ones in a single
     * system request.
     */
    public void requestPermissions() {
        // Запросить разрешения одной системной командой или с помощью намерения
        List<PermissionModel> simplePermissionModels = getSimplePermissionModels(requireContext());
        // Запросить все нестандартные разрешения
        for (PermissionModel permissionModel : getSpecialPermissionModels(requireContext()))
            if (!permissionModel.isAllowed && permissionModel.isMandatory)
                pendingSpecialPermissions.add(permissionModel);
        // The first screen opens now; the settings-screen callback opens each next one.
        if (!pendingSpecialPermissions.isEmpty())
            requestPermission(pendingSpecialPermissions.remove(0), false);

        // Only mandatory runtime models that are missing go into the single system request;
        // optional ones are left for row clicks.
        List<String> permissionActionsForSystem = new ArrayList<>();
        for (PermissionModel permissionModel : simplePermissionModels)
            if (!permissionModel.isAllowed && permissionModel.isMandatory)
                permissionActionsForSystem.add(permissionModel.permissionActionName);
        requestPermissionsLauncher.launch(permissionActionsForSystem.toArray(new String[0]));
    }

    /**
     * Filters a fresh getPermissionModels list by isSpecialPermission and keeps its order; with
     * getSpecialPermissionModels it splits the full list into two disjoint parts.
     */
    public static List<PermissionModel> getSimplePermissionModels(Context context) {
        List<PermissionModel> simplePermissionModels = new ArrayList<>();
        for (PermissionModel permissionModel : getPermissionModels(context))
            if (!permissionModel.isSpecialPermission)
                simplePermissionModels.add(permissionModel);
        return simplePermissionModels;
    }

    /**
     * Complement of getSimplePermissionModels: the models that are granted through a
     * settings-screen intent.
     */
    public static List<PermissionModel> getSpecialPermissionModels(Context context) {
        List<PermissionModel> specialPermissionModels = new ArrayList<>();
        for (PermissionModel permissionModel : getPermissionModels(context))
            if (permissionModel.isSpecialPermission)
                specialPermissionModels.add(permissionModel);
        return specialPermissionModels;
    }

    /**
     * Rebuilt from live system state on each call, so every caller gets a new list object;
     * requireContext throws IllegalStateException when the fragment is not attached.
     */
    public List<PermissionModel> getMissingMandatoryPermissionModels() {
        List<PermissionModel> missingMandatoryPermissionModels = new ArrayList<>();
        for (PermissionModel permissionModel : getPermissionModels(requireContext()))
            if (!permissionModel.isAllowed && permissionModel.isMandatory)
                missingMandatoryPermissionModels.add(permissionModel);
        return missingMandatoryPermissionModels;
    }

    /**
     * Counterpart with isMandatory false, so a missing model appears in exactly one of the two
     * lists and an allowed one in neither.
     */
    public List<PermissionModel> getMissingNonMandatoryPermissionModels() {
        List<PermissionModel> missingNonMandatoryPermissionModels = new ArrayList<>();
        for (PermissionModel permissionModel : getPermissionModels(requireContext()))
            if (!permissionModel.isAllowed && !permissionModel.isMandatory)
                missingNonMandatoryPermissionModels.add(permissionModel);
        return missingNonMandatoryPermissionModels;
    }

    /**
     * Builds the full model list in a fixed order: the special models first (default assistant on
     * Q and later, overlay, notification listener, notification policy), then the runtime and
     * install-time ones. Each isAllowed is read from the system at call time, so nothing is cached
     * between calls.
     */
    @SuppressLint({"HardwareIds", "InlinedApi"})
    public static List<PermissionModel> getPermissionModels(Context context) {
        List<PermissionModel> permissionModels = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        // One try covers every entry: if getPermissionInfo throws NameNotFoundException for any
        // permission, the models added before it are returned and all later ones are absent from
        // the list.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The third constructor argument marks the model special, so requestPermission
                // opens this settings action instead of a runtime request.
                PermissionModel setDefaultAssistantApp = new PermissionModel(context.getString(R.string.set_default_assistant_app), Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, true);
                setDefaultAssistantApp.shortDescription = "";
                // Значение отсутствует, если ассистент по умолчанию не выбран
                String assistant = Settings.Secure.getString(context.getContentResolver(), "assistant");
                // Allowed when the stored setting string contains this app's package name
                // anywhere, as a substring test; a null value, meaning no assistant is chosen,
                // counts as not allowed.
                setDefaultAssistantApp.isAllowed = assistant != null && assistant.contains(packageName);
                setDefaultAssistantApp.isMandatory = true;
                setDefaultAssistantApp.effectsDescription = "";
                permissionModels.add(setDefaultAssistantApp);
            }

            // специальный
            PermissionModel specialAccessOverlay = new PermissionModel(context.getString(R.string.allow_overlaying), Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true);
            // shortDescription is the system's own label for the permission, loaded through
            // PackageManager; it is what the row's subtitle shows.
            specialAccessOverlay.shortDescription = packageManager.getPermissionInfo(Manifest.permission.SYSTEM_ALERT_WINDOW, 0).loadLabel(packageManager).toString();
            specialAccessOverlay.isAllowed = Settings.canDrawOverlays(context.getApplicationContext());
            specialAccessOverlay.isMandatory = true;
            specialAccessOverlay.effectsDescription = context.getString(R.string.overlay_permission_description);
            permissionModels.add(specialAccessOverlay);

            // специальный
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // No shortDescription is set for this model, so it stays null and the row's subtitle
            // TextView shows empty text.
            PermissionModel notificationListenerPermission = new PermissionModel(context.getString(R.string.allow_notification_access), Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, true);
            // Notification listener access is checked for the exact component
            // NotificationService.SERVICE_NAME in this package, not for the package as
            // a whole.
            notificationListenerPermission.isAllowed = notificationManager.isNotificationListenerAccessGranted(new ComponentName(packageName, NotificationService.SERVICE_NAME));
            notificationListenerPermission.isMandatory = true;
            notificationListenerPermission.effectsDescription = context.getString(R.string.notification_listener_permission_description);
            permissionModels.add(notificationListenerPermission);

            // специальный
            PermissionModel accessNotificationPolicy = new PermissionModel(context.getString(R.string.allow_notification_policy_access), Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, true);
            accessNotificationPolicy.shortDescription = packageManager.getPermissionInfo(Manifest.permission.ACCESS_NOTIFICATION_POLICY, 0).loadLabel(packageManager).toString();
            accessNotificationPolicy.isAllowed = notificationManager.isNotificationPolicyAccessGranted();
            accessNotificationPolicy.isMandatory = true;
            accessNotificationPolicy.effectsDescription = context.getString(R.string.notification_policy_permission_description);
            permissionModels.add(accessNotificationPolicy);

            // From here on models are not special: permissionActionName is the manifest permission
            // name, and isAllowed compares checkSelfPermission with PERMISSION_GRANTED.
            PermissionModel recordAudio = new PermissionModel(context.getString(R.string.allow_microphone_access), Manifest.permission.RECORD_AUDIO, false);
            recordAudio.shortDescription = packageManager.getPermissionInfo(Manifest.permission.RECORD_AUDIO, 0).loadLabel(packageManager).toString();
            recordAudio.isAllowed = checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            // Mandatory, so a missing microphone grant keeps hasMandatoryPermissions false and
            // puts this row in the mandatory list.
            recordAudio.isMandatory = true;
            recordAudio.effectsDescription = context.getString(R.string.record_audio_permission_description);
            permissionModels.add(recordAudio);

            PermissionModel internet = new PermissionModel(context.getString(R.string.allow_internet_access), Manifest.permission.INTERNET, false);
            internet.shortDescription = packageManager.getPermissionInfo(Manifest.permission.INTERNET, 0).loadLabel(packageManager).toString();
            internet.isAllowed = checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
            internet.isMandatory = true;
            internet.effectsDescription = context.getString(R.string.internet_permission_description);
            permissionModels.add(internet);

            PermissionModel readContacts = new PermissionModel(context.getString(R.string.allow_reading_contacts), Manifest.permission.READ_CONTACTS, false);
            readContacts.shortDescription = packageManager.getPermissionInfo(Manifest.permission.READ_CONTACTS, 0).loadLabel(packageManager).toString();
            readContacts.isAllowed = checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
            // Optional models such as this one only go to the second list and are never part of
            // the bulk request in requestPermissions.
            readContacts.isMandatory = false;
            readContacts.effectsDescription = context.getString(R.string.read_contacts_permission_description);
            permissionModels.add(readContacts);

            PermissionModel readCallLog = new PermissionModel(context.getString(R.string.allow_call_history_access), Manifest.permission.READ_CALL_LOG, false);
            readCallLog.shortDescription = packageManager.getPermissionInfo(Manifest.permission.READ_CALL_LOG, 0).loadLabel(packageManager).toString();
            readCallLog.isAllowed = checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
            readCallLog.isMandatory = false;
            readCallLog.effectsDescription = context.getString(R.string.read_call_logs_permission_description);
            permissionModels.add(readCallLog);

            PermissionModel sendSms = new PermissionModel(context.getString(R.string.allow_sending_sms), Manifest.permission.SEND_SMS, false);
            sendSms.shortDescription = packageManager.getPermissionInfo(Manifest.permission.SEND_SMS, 0).loadLabel(packageManager).toString();
            sendSms.isAllowed = checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
            sendSms.isMandatory = false;
            sendSms.effectsDescription = context.getString(R.string.send_sms_permission_description);
            permissionModels.add(sendSms);

            PermissionModel readSms = new PermissionModel(context.getString(R.string.allow_reading_sms), Manifest.permission.READ_SMS, false);
            readSms.shortDescription = packageManager.getPermissionInfo(Manifest.permission.READ_SMS, 0).loadLabel(packageManager).toString();
            readSms.isAllowed = checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
            readSms.isMandatory = false;
            readSms.effectsDescription = context.getString(R.string.read_sms_permission_description);
            permissionModels.add(readSms);

            PermissionModel callPhone = new PermissionModel(context.getString(R.string.allow_making_calls), Manifest.permission.CALL_PHONE, false);
            callPhone.shortDescription = packageManager.getPermissionInfo(Manifest.permission.CALL_PHONE, 0).loadLabel(packageManager).toString();
            callPhone.isAllowed = checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
            callPhone.isMandatory = false;
            callPhone.effectsDescription = context.getString(R.string.call_phone_permission_description);
            permissionModels.add(callPhone);

            // Same pattern, but with a literal name and description instead of string resources;
            // marked mandatory.
            PermissionModel killBackgroundProcesses = new PermissionModel("Kill background processes", Manifest.permission.KILL_BACKGROUND_PROCESSES, false);
            killBackgroundProcesses.shortDescription = packageManager.getPermissionInfo(Manifest.permission.KILL_BACKGROUND_PROCESSES, 0).loadLabel(packageManager).toString();
            killBackgroundProcesses.isAllowed = checkSelfPermission(context, Manifest.permission.KILL_BACKGROUND_PROCESSES) == PackageManager.PERMISSION_GRANTED;
            killBackgroundProcesses.isMandatory = true;
            killBackgroundProcesses.effectsDescription = "Description";
            permissionModels.add(killBackgroundProcesses);

            PermissionModel wakeLock = new PermissionModel("Wake lock", Manifest.permission.WAKE_LOCK, false);
            wakeLock.shortDescription = packageManager.getPermissionInfo(Manifest.permission.WAKE_LOCK, 0).loadLabel(packageManager).toString();
            wakeLock.isAllowed = checkSelfPermission(context, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
            wakeLock.isMandatory = true;
            wakeLock.effectsDescription = "Description";
            permissionModels.add(wakeLock);

            PermissionModel modifyAudioSettings = new PermissionModel("Modify audio settings", Manifest.permission.MODIFY_AUDIO_SETTINGS, false);
            modifyAudioSettings.shortDescription = packageManager.getPermissionInfo(Manifest.permission.MODIFY_AUDIO_SETTINGS, 0).loadLabel(packageManager).toString();
            modifyAudioSettings.isAllowed = checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED;
            modifyAudioSettings.isMandatory = true;
            modifyAudioSettings.effectsDescription = "Description";
            permissionModels.add(modifyAudioSettings);

            PermissionModel coarseLocation = new PermissionModel(context.getString(R.string.allow_access_to_location), Manifest.permission.ACCESS_COARSE_LOCATION, false);
            coarseLocation.shortDescription = packageManager.getPermissionInfo(Manifest.permission.ACCESS_COARSE_LOCATION, 0).loadLabel(packageManager).toString();
            coarseLocation.isAllowed = checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            coarseLocation.isMandatory = false;
            coarseLocation.effectsDescription = context.getString(R.string.access_coarse_location_permission_description);
            permissionModels.add(coarseLocation);

            PermissionModel fineLocation = new PermissionModel(context.getString(R.string.allow_access_fine_location), Manifest.permission.ACCESS_FINE_LOCATION, false);
            fineLocation.shortDescription = packageManager.getPermissionInfo(Manifest.permission.ACCESS_FINE_LOCATION, 0).loadLabel(packageManager).toString();
            fineLocation.isAllowed = checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            fineLocation.isMandatory = false;
            fineLocation.effectsDescription = context.getString(R.string.access_fine_location_permission_description);
            permissionModels.add(fineLocation);

            // Added only on P and later, so on older releases hasMandatoryPermissions does not
            // check it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PermissionModel foregroundService = new PermissionModel("Foreground service", Manifest.permission.FOREGROUND_SERVICE, false);
                foregroundService.shortDescription = packageManager.getPermissionInfo(Manifest.permission.FOREGROUND_SERVICE, 0).loadLabel(packageManager).toString();
                foregroundService.isAllowed = checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED;
                foregroundService.isMandatory = true;
                foregroundService.effectsDescription = "Description";
                permissionModels.add(foregroundService);
            }

            // Added only on Q and later; on older releases the list ends with fine location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Background location is asked for and checked as the ACCESS_BACKGROUND_LOCATION
                // runtime permission.
                PermissionModel backgroundLocation = new PermissionModel(context.getString(R.string.allow_access_to_background_location), Manifest.permission.ACCESS_BACKGROUND_LOCATION, false);
                backgroundLocation.shortDescription = packageManager.getPermissionInfo(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 0).loadLabel(packageManager).toString();
                backgroundLocation.isAllowed = checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                backgroundLocation.isMandatory = false;
                backgroundLocation.effectsDescription = context.getString(R.string.access_background_location_permission_description);
                permissionModels.add(backgroundLocation);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The stack trace is printed and the partial list is still returned, so callers never
            // see the exception.
            e.printStackTrace();
        }

        return permissionModels;
    }

    /**
     * ANDs one term per model, where a model contributes true when it is allowed or optional.
     * Example: overlay missing and mandatory gives false, so the result is false; contacts missing
     * but optional gives true and leaves the result unchanged. An empty list yields true.
     */
    public static boolean hasMandatoryPermissions(Context context) {
        boolean hasMandatoryPermissions = true;
        for (PermissionModel permissionModel : getPermissionModels(context))
            hasMandatoryPermissions = hasMandatoryPermissions && (permissionModel.isAllowed || !permissionModel.isMandatory);
        return hasMandatoryPermissions;
    }

    /**
     * Holds one permission row. The outer class reads and writes the private fields directly,
     * which Java allows for nested classes; all fields except the three constructor ones are
     * filled in after construction, and isMandatory stays false until set.
     */
    public static class PermissionModel {
        private final String permissionName;
        /**
         * A Settings intent action when isSpecialPermission is true, otherwise a manifest
         * permission name passed to the runtime request.
         */
        private final String permissionActionName;
        private final boolean isSpecialPermission;
        private String effectsDescription; // описание
        private String shortDescription; // подпись в настройках
        private boolean isAllowed;
        private boolean isMandatory;

        public PermissionModel(String permissionName, String permissionActionName, boolean isSpecialPermission) {
            this.permissionName = permissionName;
            this.permissionActionName = permissionActionName;
            this.isSpecialPermission = isSpecialPermission;
        }
    }

    /**
     * View holder stored in each row view's tag so that recycled rows skip findViewById.
     */
    public static class PermissionModelHolder {
        public Button permissionName;
        public TextView shortDescription;
    }

    /**
     * Adapter over a replaceable list; the ListView click handlers cast the result of getItem back
     * to PermissionModel.
     */
    public static class PermissionModelAdapter extends BaseAdapter {
        private final Context context;
        private List<PermissionModel> permissionModels;

        public PermissionModelAdapter(Context context, List<PermissionModel> permissionModels) {
            this.context = context;
            this.permissionModels = permissionModels;
        }

        @Override
        public int getCount() {
            return permissionModels.size();
        }

        @Override
        public Object getItem(int position) {
            return permissionModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id does not follow its model across update calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PermissionModelHolder holder;
            // A new row is inflated only when the ListView has no view to recycle; a recycled view
            // already carries its holder in its tag.
            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.permission_model, parent, false);
                holder = new PermissionModelHolder();
                holder.permissionName = convertView.findViewById(R.id.permissionName);
                holder.shortDescription = convertView.findViewById(R.id.shortDescription);
                convertView.setTag(holder);
            } else
                holder = (PermissionModelHolder) convertView.getTag();
            // Binds by position into the current list, which update may have replaced since the
            // row was first created.
            PermissionModel permissionModel = permissionModels.get(position);
            holder.permissionName.setText(permissionModel.permissionName);
            holder.shortDescription.setText(permissionModel.shortDescription);
            return convertView;
        }

        /**
         * Replaces the list reference rather than editing it, then notifies so the ListView
         * re-reads count and rows and toggles its empty view.
         */
        public void update(List<PermissionModel> permissionModels) {
            this.permissionModels = permissionModels;
            notifyDataSetChanged();
        }
    }
}
