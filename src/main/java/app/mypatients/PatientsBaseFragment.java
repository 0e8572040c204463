/*
 * Ties a patients fragment to its MyPatientsActivity and implements DomainCallbacks with empty
 * bodies. The activity field is set on attach and cleared on destroy and detach, so subclasses
 * must check it for null. Callbacks marked final stay empty in every subclass. The other methods
 * are hooks that MyPatientsFragment and PatientListFragment override to refresh or restyle their
 * lists.
 */
package app.mypatients;

import app.archive.Logger2;

import app.error.ErrorInfo;

import app.error.ServerError;

import core.BedInfo;

import core.DomainCallbacks;

import core.PatientData;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;

import settings.QuareriaSettings;

import java.util.ArrayList;

/**
 * Base class for MyPatients
 */
public class PatientsBaseFragment extends Fragment implements DomainCallbacks {
   /**
    * Set only by onAttach; null before attach and after onDestroy or onDetach.
    */
   public MyPatientsActivity activity = null;

   /**
    * Does nothing here; list subclasses use it to change how rows are shown.
    */
   public void setShowAllPatients(boolean isChecked) {
   }

   /**
    * Hook for subclasses to rebuild their list from current domain data.
    */
   public void refreshData() {
   }

   public void onSearchTextChanged(String s) {
   }

   @Override
   public final void onSaved(ServerError error) {

   }

   @Override
   public final void onLoaded(ServerError error) {

   }

   @Override
   public void onListLoaded(ArrayList filteredList) {

   }

   @Override
   public final void onPatientSelected(PatientData data) {

   }

   @Override
   public void onBedSelected(BedInfo bedInfo) {

   }

   @Override
   public final void onBedPatientSelected(BedInfo bedInfo, PatientData data) {
   }

   @Override
   public void onFilteredList(ArrayList patients, ServerError error) {

   }

   @Override
   public final void onAssignmentChanged(BedInfo receiverBed,
                                         BedInfo transferredBed,
                                         PatientData patient,
                                         ErrorInfo error) {

   }

   @Override
   public final void onBedPatientChanged(BedInfo bedInfo, PatientData patient, ErrorInfo error) {

   }

   @Override
   public final void onFlagChanged(boolean isFlagged, ServerError error) {

   }

   /**
    * Hook for subclasses; MyPatientsFragment refills its list here.
    */
   @Override
   public void onClear() {

   }

   /**
    * Returns null; subclasses call it first, then inflate and return their own layout.
    */
   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                            final Bundle savedInstanceState) {
      if (QuareriaSettings.getInstance(getContext()).duhTheme) {
         new ContextThemeWrapper(getActivity(), R.style.AppThemeDUH);
      }
      return null;
   }

   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Required for the framework to call this fragment's onCreateOptionsMenu and
      // onOptionsItemSelected.
      setHasOptionsMenu(true);
   }

   @Override
   public final void onStart3(ServerError error) {

   }

   @Override
   public final void onRefresh() {

   }

   @Override
   public final void onAttach(Activity activity) {
      super.onAttach(activity);
      // Casts the host, so attaching to any other activity type throws ClassCastException.
      this.activity = (MyPatientsActivity) activity;
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Logger2.verbose("b", "onCreate");
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      // Cleared here and again in onDetach; after either call, code must treat activity as null.
      activity = null;
   }

   @Override
   public final void onDetach() {
      super.onDetach();
      activity = null;
   }

   public void showMessage(String message) {
   }

   @Override
   public void onMessage(String s, ServerError error) {

   }

   /**
    * Called once the service is bound; passes its anonymization state to the activity.
    */
   public void onServiceBound() {
      // Requires an attached activity whose serviceHelper already holds a bound service, because
      // both are dereferenced without checks.
      Logger2.verbose("b", "onServiceBound");
      MyPatientsActivity activity = this.activity;
      activity.onAnonymizeStatusChange(activity.serviceHelper.service.isAnonymized());
   }

   public void onServiceUnbound() {

   }

   @Override
   public final void onResult(ServerError error) {

   }

   @Override
   public final void onError(ServerError error) {

   }
}
