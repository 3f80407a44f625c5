// Stand-in for the virtual-app runtime's mirror of the hidden android.content.pm.ParceledListSlice, bound with the project's mirror kit.
package mirror.android.content.pm;

import com.tencent.ados.InstanceMethodRef;
import com.tencent.ados.Reflector;

import java.util.List;

public class ParceledListSlice {
    public static Class<?> TYPE = Reflector.load(ParceledListSlice.class, "android.content.pm.ParceledListSlice");

    public static InstanceMethodRef<List<?>> getList;
}
