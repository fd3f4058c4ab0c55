package JalraTor;

/**
 * The object that hosts a component and hands itself in as the component's parent, such as the
 * owner of an NtlmAuthenticator.
 */
interface ComponentHost
{
}
