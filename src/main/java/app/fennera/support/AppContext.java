/*
 * Holds the signed-in session's data in one lazily made instance, reached through getInstance,
 * while the connection managers and the current activity sit in static fields that a new session
 * leaves alone. init replaces the instance, so every cached response, list and set goes back to
 * null and every loaded flag to false. Callers store a server reply or parsed list with a setter
 * and read it back later with the matching getter. A null from a getter means nothing was stored
 * since the last init.
 */
package app.fennera.support;

import android.content.Context;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;

import px.app.fennera.screen.BaseActivity;
import px.app.fennera.screen.appointments.booking.AppointmentSlot;
import px.app.fennera.screen.record.RecordEntry;
import px.app.fennera.screen.record.RecordProblemEntry;

/**
 * Process-wide store of the signed-in session's data. The connection managers outlive sessions,
 * so a request keeps its manager across a new sign-in and across activity recreation.
 */
public final class AppContext {

    /**
     * Replaced by init, so a caller still holding an older reference keeps seeing the previous
     * session's data.
     */
    private static AppContext instance;
    /**
     * Static, so init leaves it untouched; getConnectionManagers hands out this same map from
     * whichever instance is current.
     */
    private static final SparseArray<ServerConnectionManager> connectionManagers = new SparseArray<ServerConnectionManager>();
    /**
     * Static like the managers, so a new session does not clear it.
     */
    private static BaseActivity currentActivity;

    private ResponseData loginResponse;
    private ResponseData appointments;
    private ResponseData messages;
    private ResponseData recordResponse;
    /**
     * Reset to false by init, as is testResultsLoaded.
     */
    private boolean recordLoaded;
    /**
     * The setter stores the caller's map itself, not a copy, so later changes to that map show
     * here.
     */
    private HashMap<String, ItemList<RecordEntry>> plas;
    private ItemList<RecordProblemEntry> problems;
    private ItemList<RecordEntry> allergies;
    private boolean testResultsLoaded;
    private boolean testResultViewed;
    private ItemList<AppointmentSlot> slots;
    private HashSet<String> clinicians;
    private HashSet<String> slotTypes;

    /**
     * Synchronized like init on the same class lock, so two threads cannot both make an instance
     * or race with a replacement.
     */
    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    /**
     * Starts a new session: the data of an earlier sign-in is dropped.
     */
    public static synchronized void init(Context context) {
        // Makes a new instance even when one exists, which getInstance never does.
        instance = new AppContext();
    }

    public static void setCurrentActivity(BaseActivity activity) {
        currentActivity = activity;
    }

    public SparseArray<ServerConnectionManager> getConnectionManagers() {
        return connectionManagers;
    }

    public void setLoginResponse(ResponseData response) {
        loginResponse = response;
    }

    /**
     * Returns the reply stored by setLoginResponse.
     */
    public ResponseData getHomeData() {
        return loginResponse;
    }

    public void setAppointments(ResponseData response) {
        appointments = response;
    }

    public ResponseData getAppointments() {
        return appointments;
    }

    public void setMessages(ResponseData response) {
        messages = response;
    }

    public ResponseData getMessagesResponse() {
        return messages;
    }

    public void setRecordResponse(ResponseData response) {
        recordResponse = response;
    }

    public ResponseData getRecordResponse() {
        return recordResponse;
    }

    public void setRecordLoaded(boolean loaded) {
        recordLoaded = loaded;
    }

    public boolean isRecordLoaded() {
        return recordLoaded;
    }

    public void setPlas(HashMap<String, ItemList<RecordEntry>> plas) {
        this.plas = plas;
    }

    public HashMap<String, ItemList<RecordEntry>> getPlas() {
        return plas;
    }

    public void setProblems(ItemList<RecordProblemEntry> problems) {
        this.problems = problems;
    }

    public ItemList<RecordProblemEntry> getProblems() {
        return problems;
    }

    public void setAllergies(ItemList<RecordEntry> allergies) {
        this.allergies = allergies;
    }

    public ItemList<RecordEntry> getAllergies() {
        return allergies;
    }

    public void setTestResultsLoaded(boolean loaded) {
        testResultsLoaded = loaded;
    }

    public boolean isTestResultsLoaded() {
        return testResultsLoaded;
    }

    public void setTestResultViewed(boolean viewed) {
        testResultViewed = viewed;
    }

    /**
     * AppointmentsFragment sets this to null before opening booking, so a null here afterwards
     * means no slot list is held.
     */
    public void setSlots(ItemList<AppointmentSlot> slots) {
        this.slots = slots;
    }

    public ItemList<AppointmentSlot> getSlots() {
        return slots;
    }

    public void setClinicians(HashSet<String> clinicians) {
        this.clinicians = clinicians;
    }

    public HashSet<String> getClinicians() {
        return clinicians;
    }

    public void setSlotTypes(HashSet<String> slotTypes) {
        this.slotTypes = slotTypes;
    }

    public HashSet<String> getSlotTypes() {
        return slotTypes;
    }
}
