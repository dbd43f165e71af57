package link.zhidou.free.talk.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewbinding.ViewBinding;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import link.zhidou.zdlibrary.log.IDefaultLogTool;

/**
 * Screen shell: inflates the binding named by the type argument and sets it as content, then
 * initView() and initData(); release() when destroyed disposes everything added by addDisposable.
 */
public abstract class BaseActivity<VB extends ViewBinding> extends FragmentActivity implements IDefaultLogTool {

    public VB mBinding;
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = inflateBinding();
        setContentView(mBinding.getRoot());
        initView();
        initData();
    }

    public void initView() {
    }

    public void initData() {
    }

    public void release() {
        mDisposables.dispose();
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    public void addDisposable(Disposable disposable) {
        mDisposables.add(disposable);
    }

    /**
     * Asks the device service to search for the card and connect it.
     */
    public void connect() {
        MApp.getDeviceDelegate().connectDevice(null);
    }

    public void coloredStatus(int color, boolean lightBar) {
        Window window = getWindow();
        window.setStatusBarColor(color);
        // light bar: dark status icons on a light colour
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(lightBar);
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    // The first ViewBinding type argument up the class chain, e.g. Foo extends BaseActivity<FooBinding>
    @SuppressWarnings("unchecked")
    private VB inflateBinding() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (!(type instanceof ParameterizedType)) {
                continue;
            }
            for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                if (arg instanceof Class && ViewBinding.class.isAssignableFrom((Class<?>) arg)) {
                    try {
                        return (VB) ((Class<?>) arg).getMethod("inflate", LayoutInflater.class)
                                .invoke(null, getLayoutInflater());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot inflate " + arg, e);
                    }
                }
            }
        }
        throw new IllegalStateException(getClass() + " names no ViewBinding type argument");
    }
}
