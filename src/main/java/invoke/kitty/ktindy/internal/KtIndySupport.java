/*
 * Exposes the two bootstrap classes and creates KTypes that carry type annotations. If the running
 * kotlin-reflect drops the annotations, it falls back to OldReflectTypes.annotateKType, which it
 * finds by reflection.
 */
package invoke.kitty.ktindy.internal;

import invoke.kitty.ktindy.AnnotationImplBootstrap;
import invoke.kitty.ktindy.KTypeBootstrap;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.reflect.KClassifier;
import kotlin.reflect.KType;
import kotlin.reflect.KTypeProjection;
import kotlin.reflect.full.KClassifiers;

public class KtIndySupport {
	public static final Class<?> K_TYPE_BOOTSTRAP_CLASS = KTypeBootstrap.class;
	public static final Class<?> ANN_IMPL_BOOTSTRAP_CLASS = AnnotationImplBootstrap.class;

	/**
	 * The fallback method is looked up on first use. PUBLICATION mode lets concurrent first calls
	 * each run the lookup, but only one result is kept. A missing class or method surfaces as a
	 * RuntimeException.
	 */
	private static final Lazy<Method> oldAnnotateKType = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> {
		try {
			Class<?> clazz = Class.forName("invoke.kitty.ktindy.internal.OldReflectTypes");
			return clazz.getDeclaredMethod("annotateKType", KType.class, List.class);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			throw new RuntimeException("Old kotlin-reflect compatibility not present", e);
		}
	});

	public static KType annotatedKType(KClassifier classifier, List<KTypeProjection> arguments, boolean isMarkedNullable, List<Annotation> annotations) throws InvocationTargetException, IllegalAccessException {
		KType type = KClassifiers.createType(classifier, arguments, isMarkedNullable, annotations);

		// An empty annotation list on a type that was given annotations means they were dropped
		// during creation.
		if (!annotations.isEmpty() && type.getAnnotations().isEmpty()) {
			// A DescriptorKType is returned as created, without the fallback.
			if (type.getClass().getSimpleName().equals("DescriptorKType"))
				return type;

			PropertiesKt.warnOldReflect.warn("[WARNING] Detected pre-2.3 kotlin-reflect. Type annotation support is limited and requires a somewhat hacky workaround");

			// The static method is called with a null receiver. Any exception it throws arrives
			// wrapped in InvocationTargetException.
			return (KType) oldAnnotateKType.getValue().invoke(null, type, annotations);
		}

		return type;
	}
}
