package invoke.kitty.ktindy

import kotlin.reflect.typeOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.objectweb.asm.Type

class KTypeBootstrapTest {
    @Test
    fun `a KType of List of String as a dynamic constant`() {
        val type = Bytecode.ldc(Bytecode.constant("typeOf", "Lkotlin/reflect/KType;", Bytecode.K_TYPE, Type.getType(List::class.java), 0, Type.getType(String::class.java)))
        assertEquals(typeOf<List<String>>(), type)
    }
}
