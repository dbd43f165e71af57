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
        mBinding = inflateBinding(getClass(), new Class<?>[]{LayoutInflater.class}, getLayoutInflater());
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

    // The first ViewBinding type argument up the owner's class chain (e.g. Foo extends
    // BaseActivity<FooBinding>), inflated by its static inflate(...) taking these arguments
    @SuppressWarnings("unchecked")
    static <VB> VB inflateBinding(Class<?> owner, Class<?>[] types, Object... args) {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (!(type instanceof ParameterizedType)) {
                continue;
            }
            for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                if (arg instanceof Class && ViewBinding.class.isAssignableFrom((Class<?>) arg)) {
                    try {
                        return (VB) ((Class<?>) arg).getMethod("inflate", types).invoke(null, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot inflate " + arg, e);
                    }
                }
            }
        }
        throw new IllegalStateException(owner + " names no ViewBinding type argument");
    }
}
