package utils;

/**
 * Principal strings of role-binding requests.
 */
public class RoleCrudUtil {

  public static String kafkaPrincipalString(String userName) {
    return "User:" + userName;
  }
}
