/*
 * Runs Jetifier over library archives named on the command line. main loads the default mapping
 * config, builds one forward-mode processor, pairs the arguments into input/output FileMappings
 * and transforms them all in one call. It then prints how many libraries changed and each
 * input-to-output entry of the result's library map.
 */
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import com.android.tools.build.jetifier.processor.TransformationResult;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/** Usage: Jetify in1.aar out1.aar [in2 out2 ...] */
public class Jetify {
  public static void main(String[] a) throws Exception {
    Config config = ConfigParser.INSTANCE.loadDefaultConfig();
    if (config == null) throw new IllegalStateException("no default config");
    Processor p = Processor.Companion.createProcessor4(
        config,
        /*reversedMode*/ false,
        /*rewritingSupportLib*/ false,
        /*useFallbackIfTypeIsMissing*/ true,
        /*allowAmbiguousPackages*/ false,
        /*stripSignatures*/ false,
        /*dataBindingVersion*/ null,
        TimestampsPolicy.Companion.getKEEP_PREVIOUS());
    Set<FileMapping> in = new LinkedHashSet<>();
    // Arguments are taken two at a time, input then output. With an odd count the last one is
    // ignored, so "a.aar b.aar c.aar" makes a single mapping.
    for (int i = 0; i + 1 < a.length; i += 2) in.add(new FileMapping(new File(a[i]), new File(a[i + 1])));
    TransformationResult r = p.transform2(in, true, false);
    System.out.println("modified libs: " + r.getNumberOfLibsModified());
    r.getLibrariesMap().forEach((k, v) -> System.out.println(k + " -> " + v));
  }
}
