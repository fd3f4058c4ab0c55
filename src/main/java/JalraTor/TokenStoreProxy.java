/*
 * Adapts an arbitrary token store object to KeyValueStore2 by calling its methods reflectively
 * through a MethodInvoker. The constructor registers readToken, writeToken, acquireLock and
 * releaseLock under ids 0 to 3, and each interface method invokes one of them by id: getValue
 * reads, setValue writes, setInt acquires a lock and removeKey releases it.
 */
package JalraTor;

public class TokenStoreProxy implements KeyValueStore2 {
    private static final int READ_TOKEN = 0;
    private static final int WRITE_TOKEN = 1;
    private static final int ACQUIRE_LOCK =2;
    private static final int RELEASE_LOCK =3;

    private MethodInvoker proxy;
    
    public TokenStoreProxy( Object tokenStore ) throws Exception{
    	if( tokenStore == null ){
    		throw new IllegalArgumentException( ErrorFactory4.translate( "ITokenStore implementation cannot return null token store" ) );
    	}
        // The slot count 4 matches the four ids registered below; a null store has already been
        // rejected above.
        proxy = new MethodInvoker( tokenStore, 4 );
        proxy.registerMethod( READ_TOKEN,      "readToken",      new Class[] { MethodInvoker.stringType                     } );
        proxy.registerMethod( WRITE_TOKEN,     "writeToken",     new Class[] { MethodInvoker.stringType, MethodInvoker.stringType } );
        proxy.registerMethod( ACQUIRE_LOCK,    "acquireLock",    new Class[] { MethodInvoker.stringType, MethodInvoker.intType } );
        proxy.registerMethod( RELEASE_LOCK,    "releaseLock",    new Class[] { MethodInvoker.stringType                     } );
    }
    
    @Override
    public boolean containsKey(String key) throws Exception {
        // Returns true for every key without consulting the store.
        return true;
    }

    @Override
    public String getValue(String key) throws Exception {
        // The cast requires readToken to return a String or null.
        return (String)proxy.invokeMethod( READ_TOKEN, new Object[] { key } );
    }

    @Override
    public void setValue(String key, String value) throws Exception {
        proxy.invokeMethod( WRITE_TOKEN, key, value );
    }

    @Override
    public void setInt(String key, int time) throws Exception {
        proxy.invokeMethod( ACQUIRE_LOCK, key, time );
    }

    @Override
    public void removeKey(String key) throws Exception {
        proxy.invokeMethod( RELEASE_LOCK, new Object[] { key } );        
    }

}
