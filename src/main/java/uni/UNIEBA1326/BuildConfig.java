package uni.UNIEBA1326;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNIEBA1326";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 202301141;
  public static final String VERSION_NAME = "1.1.26";
  public static final String OAK = "YOUR_APP_KEY";
  public static final String UTSVersion = "45424131333236";
}
