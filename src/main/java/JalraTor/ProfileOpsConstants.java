package JalraTor;

/**
 * Fixed text fragments describing the profile operation's namespace, inputs and outputs.
 */
class ProfileOpsConstants {
  public static final String DEFAULT_USER = "admin";
  public static final String NAMESPACE_DECL = "<ns prefix='profile' name='http://www.vendor.example/ns?ProfileOps/v1'/>";
  /**
   * The action input defaults to get and is required.
   */
  public static final String ACTION_INPUT = "<input name=action desc='The action to be performed on the profile.' values='get, update, delete, replace, refresh' default='get' req='true'/>";
  public static final String PROFILE_INPUT = "<input name=profile:* desc='The profile attribute to be manipulated.'/>";
  public static final String PROFILE_OUTPUT = "<output name=profile:* desc='The profile as a result of the action.'/>";
}
