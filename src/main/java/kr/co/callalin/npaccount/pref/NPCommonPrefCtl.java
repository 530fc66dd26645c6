/*
 * Wraps one SharedPreferences file that stores account and service settings as string, int,
 * boolean and long values, with a getter and setter per key. The two-argument getInstance creates
 * a process-wide singleton, after which the no-argument getInstance returns it. The file and its
 * editor open lazily on first use and are then reused. Every setter writes through the shared
 * editor and commits at once, and every getter returns a default (empty string, 0 or false) when
 * the key is absent.
 */
package kr.co.callalin.npaccount.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * Shared Preferences 컨트롤
 */
public class NPCommonPrefCtl {
	/**
	 * Holds the application context when built through getInstance, so the singleton keeps no
	 * activity referenced.
	 */
	private Context context;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	/**
	 * Base file name. With clientID abc the file is NPACommon.abc; with a null clientID it is just
	 * NPACommon.
	 */
	private String NAME = "NPACommon";
	/**
	 * Chooses the preferences file only; it is unrelated to the client_id key that getClientID
	 * reads.
	 */
	private String clientID;
	private String androidID;

	public NPCommonPrefCtl(Context context, String clientID) {
		this.context = context;
		this.clientID = clientID;
		// Read once at construction and kept for the instance's lifetime.
		this.androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile NPCommonPrefCtl instance = null;
	
	/**
	 * Only the first call's arguments take effect. Later calls return the existing instance and
	 * ignore theirs, including a different clientID.
	 */
	static public NPCommonPrefCtl getInstance(Context context, String clientID) {
		if(instance==null) {
			synchronized (NPCommonPrefCtl.class) {
				if(instance==null) {
					instance = new NPCommonPrefCtl(context.getApplicationContext(), clientID);	
				}
			}
		}
		return instance;
	}
	
	public String getAndroidID(){
		return androidID;
	}
	
	/**
	 * Returns null until the two-argument getInstance has run.
	 */
	static public NPCommonPrefCtl getInstance() {
		return instance;
	}

	private SharedPreferences getPref() {
		if(pref==null) {
			synchronized(NPCommonPrefCtl.class) {
				pref = context.getSharedPreferences(clientID!=null ? NAME+"."+clientID : NAME, Context.MODE_PRIVATE);
			}
		}
		return pref;
	}
	
	/**
	 * One editor is cached and shared by all setters. Each setter commits right away, so no
	 * pending edits carry over between calls.
	 */
	private SharedPreferences.Editor getEditor() {
		if(editor==null) {
			synchronized(NPCommonPrefCtl.class) {
				editor = getPref().edit();
			}
		}
		return editor;
	}
	
	public void removeAll(){
		// Clears every key in this client's file, including terms, push and banner values.
		// androidID is unaffected because it lives in a field.
		getEditor().clear().commit();
	}

	public String getServiceID() {
		return getPref().getString("serviceID", "");
	}

	public void setServiceID(String serviceID) {
		getEditor().putString("serviceID", serviceID).commit();
	}

	public String getCustomerService() {
		return getPref().getString("customerService", "");
	}

	public void setCustomerService(String customerService) {
		getEditor().putString("customerService", customerService).commit();
	}
	
	public String getCountry(){
		return getPref().getString("country", "");
	}
	
	public void setCountry(String country){
		getEditor().putString("country", country).commit();
	}
	
	@Deprecated
	public String getLanguage(){
		return getPref().getString("language", "");
	}
	
	@Deprecated
	public void setLanguage(String language){
		getEditor().putString("language", language).commit();
	}
	
	public String getLocale(){
		return getPref().getString("locale", "");
	}
	
	public void setLocale(String locale){
		getEditor().putString("locale", locale).commit();
	}	
	
	/**
	 * Reads the stored client_id key, not the clientID passed to the constructor.
	 */
	public String getClientID(){
		return getPref().getString("client_id", "");
	}
	
	public void setClientID(String client_id){
		getEditor().putString("client_id", client_id).commit();
	}	
	
	public void setIsTermsOfAgree(boolean b){
		getEditor().putBoolean("isTermsOfAgree", b).commit();
	}
	
	public boolean getIsTermsOfAgree(){
		return getPref().getBoolean("isTermsOfAgree", false);
	}
	
	public String getSaveTerms(){
		return getPref().getString("saveTerms", "");
	}
	
	public void setSaveTerms(String termsJson){
		getEditor().putString("saveTerms", termsJson).commit();
	}
	
	/**
	 * Uses one key per banner serial number, e.g. sn 7 uses banner_7. An empty result means no
	 * date was stored.
	 */
	public String getNotShowDateForBanner(int sn){
		return getPref().getString("banner_"+sn, "");
	}
	
	public void setNotShowDateForBanner(int sn, String yyyyMMdd){
		getEditor().putString("banner_"+sn, yyyyMMdd).commit();
	}
	
	public void setUUID(String uuid) {
		getEditor().putString("uuid", uuid).commit();
	}
	
	public String getUUID() {
		return getPref().getString("uuid", "");
	}
	
	
	/**
	 * Defaults to 0 when never set.
	 */
	public int getPushAgree(){
		return getPref().getInt("pushAgree", 0);
	}
	
	public void setPushAgree(int pushAgree){
		getEditor().putInt("pushAgree", pushAgree).commit();
	}
	
	public void setServiceTitle(String serviceTitle){
		getEditor().putString("serviceTitle", serviceTitle).commit();
	}
	
	public String getServiceTitle(){
		return getPref().getString("serviceTitle", "");
	}
	
	public void setLoginUIType(String loginUIType){
		getEditor().putString("loginUIType", loginUIType).commit();
	}
	
	public String getLoginUIType(){
		return getPref().getString("loginUIType", "");
	}
	
	public void setNxkATL(String nxkATL){
		getEditor().putString("nxkATL", nxkATL).commit();
	}
	
	public String getNxkATL(){
		return getPref().getString("nxkATL", "");
	}
	
	public void setServiceClientId(String serviceClientId){
		getEditor().putString("serviceClientId", serviceClientId).commit();
	}
	
	public String getServiceClientId(){
		return getPref().getString("serviceClientId", "");
	}
	
	
	
	public void setUseMemberships(String useMemberships){
		getEditor().putString("useMemberships", useMemberships).commit();
	}
	
	public String getUseMemberships(){
		return getPref().getString("useMemberships", "");
	}
	
	
	public String getEndingBanner(){
		return getPref().getString("endingBanner", "");
	}	
	
	public void setEndingBanner(String endingbanner){
		getEditor().putString("endingBanner", endingbanner).commit();
	}
	
	public void setAdditionalTermsAgree(String additionalTermsAgree){
		getEditor().putString("additionalTermsAgree", additionalTermsAgree).commit();
	}
	
	public String getAdditionalTermsAgree(){
		return getPref().getString("additionalTermsAgree", "");
	}
	
	/**
	 * Stored per locale, e.g. locale en uses the key basePlate_en.
	 */
	public void setBasePlate(String locale, String basePlate){
		getEditor().putString("basePlate_"+locale, basePlate).commit();
	}
	
	public String getBasePlate(String locale){
		return getPref().getString("basePlate_"+locale, "");
	}
	
	public void setUserCountry(String userCountry){
		getEditor().putString("userCountry", userCountry).commit();
	}
	
	public String getUserCountry(){
		return getPref().getString("userCountry", "");
	}
	
	public void setPhoneNumberSaveTime(long date){
		getEditor().putLong("phoneNumberSaveTime", date).commit();
	}
	
	/**
	 * Returns 0 when no time has been saved.
	 */
	public long getPhoneNumberSaveTime(){
		return getPref().getLong("phoneNumberSaveTime", 0);
	}
}
