package JalraTor;

class DefaultBindingFunction extends DynamicBindingFunction{
    public DefaultBindingFunction(){
        super();
    }
}
