package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * One static hook call that a swazzle directive asks for. It goes at the start of the method
 * [methodName][methodDescriptor], or before each of its returns when [beforeReturn] is set (then any
 * descriptor matches, as for constructors). The hook gets `this` typed as [receiverType] when that is
 * set, then the method's own parameters when [passParameters] is set, and returns void.
 */
class MethodHook(
    val methodName: String,
    val methodDescriptor: String?,
    val hookOwner: String,
    val hookName: String,
    val receiverType: String?,
    val passParameters: Boolean = true,
    val beforeReturn: Boolean = false,
)

/**
 * Base of the adapters: inserts each [MethodHook] call into the instance methods it matches and
 * passes everything else through unchanged.
 */
abstract class MethodHookClassAdapter(
    api: Int,
    next: ClassVisitor,
    private val logger: (() -> String) -> Unit,
    private val hooks: List<MethodHook>,
) : ClassVisitor(api, next) {

    private var className: String? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        // Kept only for the log line.
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        // The next visitor is created first, so the hook visitor wraps it and passes every
        // instruction on.
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        val hook = hooks.firstOrNull {
            // The first matching hook wins. A null descriptor matches any overload.
            it.methodName == name && (it.methodDescriptor == null || it.methodDescriptor == descriptor)
        }
        // Static methods have no `this` in slot 0 and abstract ones have no code, so both pass
        // through.
        if (mv == null || hook == null || access and (Opcodes.ACC_STATIC or Opcodes.ACC_ABSTRACT) != 0) {
            return mv
        }
        logger { "Inserting ${hook.hookOwner}.${hook.hookName} into $className.$name$descriptor" }
        return HookMethodVisitor(api, mv, hook, descriptor)
    }

    private class HookMethodVisitor(
        api: Int,
        mv: MethodVisitor,
        private val hook: MethodHook,
        methodDescriptor: String,
    ) : MethodVisitor(api, mv) {

        private val params = if (hook.passParameters) Type.getArgumentTypes(methodDescriptor) else emptyArray()
        /**
         * For onClick with the listener receiver this gives
         * "(Landroid/view/View$OnClickListener;Landroid/view/View;)V".
         */
        private val hookDescriptor = Type.getMethodDescriptor(
            Type.VOID_TYPE,
            *(listOfNotNull(hook.receiverType?.let { Type.getObjectType(it) }) + params).toTypedArray()
        )
        /**
         * The packed value is (argument size << 2) | return size, and the argument size includes
         * an implicit receiver. Here that gives 3 >> ... 3 - 1 = 2 pushed slots for the example
         * above.
         */
        private val argsSize = (Type.getArgumentsAndReturnSizes(hookDescriptor) shr 2) - 1

        override fun visitCode() {
            super.visitCode()
            if (!hook.beforeReturn) {
                callHook()
            }
        }

        override fun visitInsn(opcode: Int) {
            // IRETURN through RETURN covers every typed return. Exits through a throw get no hook.
            if (hook.beforeReturn && opcode in Opcodes.IRETURN..Opcodes.RETURN) {
                callHook()
            }
            super.visitInsn(opcode)
        }

        override fun visitMaxs(maxStack: Int, maxLocals: Int) {
            // Room for the pushed hook arguments. Local variables are unchanged.
            super.visitMaxs(maxStack + argsSize, maxLocals)
        }

        private fun callHook() {
            if (hook.receiverType != null) {
                // Slot 0 holds `this` in instance methods.
                super.visitVarInsn(Opcodes.ALOAD, 0)
            }
            // Parameters start at slot 1. Long and double take two slots, so for (JI) the int is
            // read from slot 3.
            var slot = 1
            params.forEach {
                // getOpcode picks ILOAD, LLOAD, FLOAD, DLOAD or ALOAD to match the type.
                super.visitVarInsn(it.getOpcode(Opcodes.ILOAD), slot)
                slot += it.size
            }
            super.visitMethodInsn(Opcodes.INVOKESTATIC, hook.hookOwner, hook.hookName, hookDescriptor, false)
        }
    }
}
