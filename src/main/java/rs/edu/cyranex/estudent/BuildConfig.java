package rs.edu.cyranex.estudent;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "rs.edu.cyranex.estudent";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1";
    public static final String API_BASE_URL =
            System.getProperty("estudent.api.base.url", "https://e-student.college.example");
}
