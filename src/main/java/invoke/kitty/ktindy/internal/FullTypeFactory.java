/*
 * Builds Kotlin reflection types from a classifier, a set of flag bits, type arguments and
 * annotations, and builds flexible platform types from a lower and an upper bound. createType
 * takes kotlin-reflect's cached path when it can. Otherwise it decodes the flags and constructs a
 * SimpleKType itself. For mutable collection types, it finds the mutable KClass through the
 * Java-to-Kotlin class map.
 */
package invoke.kitty.ktindy.internal;

import invoke.kitty.ktindy.KTypeBootstrap;
import invoke.kitty.ktindy.internal.type.TypeFactory;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.reflect.KClass;
import kotlin.reflect.KClassifier;
import kotlin.reflect.KType;
import kotlin.reflect.KTypeProjection;
import kotlin.reflect.jvm.internal.CachesKt;
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError;
import kotlin.reflect.jvm.internal.impl.builtins.jvm.JavaToKotlinClassMap;
import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.reflect.jvm.internal.impl.name.FqNameUnsafe;
import kotlin.reflect.jvm.internal.types.AbstractKType;
import kotlin.reflect.jvm.internal.types.FlexibleKType;
import kotlin.reflect.jvm.internal.types.MutableCollectionKClassKt;
import kotlin.reflect.jvm.internal.types.SimpleKType;

import org.jetbrains.annotations.NotNull;

public final class FullTypeFactory implements TypeFactory {
	/**
	 * Any flag bit inside this mask sends createType down the uncached path.
	 */
	private static final int NON_CACHEABLE_FLAGS = 30;

	@Override
	public @NotNull KType createType(@NotNull KClassifier classifier, int flags, @NotNull List<KTypeProjection> arguments, @NotNull List<? extends Annotation> annotations) {
		// The cache is used only when the classifier wraps a Java class, there are no annotations,
		// and no masked bit is set. In that case nullability is the only flag passed on.
		if (classifier instanceof ClassBasedDeclarationContainer klass && annotations.isEmpty() && ((flags & NON_CACHEABLE_FLAGS) == 0))
			return CachesKt.getOrCreateKType(klass.getJClass(), arguments, (flags & KTypeBootstrap.FLAG_NULLABLE) != 0);

		boolean isMarkedNullable = (flags & KTypeBootstrap.FLAG_NULLABLE) != 0;
		boolean isMutableCollection = (flags & KTypeBootstrap.FLAG_MUTABLE_COLLECTION) != 0;
		boolean isNothingType = (flags & KTypeBootstrap.FLAG_NOTHING_TYPE) != 0;
		boolean isDefinitelyNotNull = (flags & KTypeBootstrap.FLAG_ANY_INTERSECTION) != 0;
		boolean isSuspendFunction = (flags & KTypeBootstrap.FLAG_SUSPEND_FUNCTION_TYPE) != 0;

		// Definitely-not-null wins over nullable: if both bits are set, the type is built as not
		// marked nullable.
		isMarkedNullable &=  !isDefinitelyNotNull;

		// A Nothing type must have a class-based classifier whose Java class is exactly Void.
		// Anything else throws before a type is built.
		if (isNothingType && (!(classifier instanceof ClassBasedDeclarationContainer container) || container.getJClass() != Void.class))
			throw new IllegalStateException("Nothing type must have java.lang.Void as its classifier");

		// The list is copied so the caller's list, which may be immutable, is never changed. The
		// second-to-last argument is then dropped, so [A, B, C] becomes [A, C]. With fewer than
		// two arguments, the removal throws IndexOutOfBoundsException.
		if (isSuspendFunction) {
			arguments = new ArrayList<>(arguments);
			arguments.remove(arguments.size() - 2);
		}

		return new SimpleKType(
				classifier,
				arguments,
				isMarkedNullable,
				annotations,
				null,
				isDefinitelyNotNull,
				isNothingType,
				isSuspendFunction,
				(isMutableCollection ? getMutableCollectionKClass(classifier) : null),
			null);
	}

	/**
	 * Both bounds are cast to AbstractKType, so a KType from another implementation fails with
	 * ClassCastException. Only the raw-type bit of the flags is read.
	 */
	@Override
	public @NotNull KType createPlatformType(@NotNull KType lowerBound, @NotNull KType upperBound, int flags) {
		return FlexibleKType.Companion.create(
				(AbstractKType) lowerBound,
				(AbstractKType) upperBound,
				(flags & KTypeBootstrap.FLAG_RAW_TYPE) != 0,
				null
				);
	}

	/**
	 * Only a KClass with a qualified name is accepted. Its read-only collection name is mapped to
	 * the mutable counterpart. A name with no mutable counterpart throws IllegalStateException.
	 */
	private static KClass<?> getMutableCollectionKClass(KClassifier classifier) {
		String fqName = classifier instanceof KClass<?> klass ? klass.getQualifiedName() : null;
		if (fqName == null)
			throw new KotlinReflectionInternalError("Non-class type cannot be a mutable collection type: $type");
		FqName mutable = JavaToKotlinClassMap.INSTANCE
				.readOnlyToMutable(new FqNameUnsafe(fqName));
		if (mutable == null)
			throw new IllegalStateException("Not a readonly collection type");
		return MutableCollectionKClassKt.getMutableCollectionKClass(mutable, (KClass<?>) classifier);
	}
}
