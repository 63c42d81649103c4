package com.welnetia.keytool.dnsname;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class KeyToolClassFileTransformer implements ClassFileTransformer {

    private static final String KEYTOOL_CLASS_NAME = System
            .getProperty("com.welnetia.keytool.dnsname.KEYTOOL_CLASS", "sun/security/tools/KeyTool").replaceAll("\\.",
                    "/");

    private static final String DNSNAME_CLASS_NAME = "sun/security/x509/DNSName";
    private static final String DERVALUE_CLASS_NAME = "sun/security/util/DerValue";

    private static final String DNSNAME_STRING_CONSTRUCTOR_DESCRIPTOR = "(Ljava/lang/String;)V";
    private static final String DNSNAME_STRING_BOOLEAN_CONSTRUCTOR_DESCRIPTOR = "(Ljava/lang/String;Z)V";
    private static final String DNSNAME_DERVALUE_CONSTRUCTOR_DESCRIPTOR = "(Lsun/security/util/DerValue;)V";
    private static final String DERVALUE_TAG_STRING_CONSTRUCTOR_DESCRIPTOR = "(BLjava/lang/String;)V";

    private static final String CONSTRUCTOR_METHOD_NAME = "<init>";

    @Override
    public byte[] transform(
            ClassLoader     loader,
            String          className,
            Class<?>        classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[]          classfileBuffer) throws IllegalClassFormatException {
        if (KEYTOOL_CLASS_NAME.equals(className)) {
            classfileBuffer = transformKeytool(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
        }

        return classfileBuffer;
    }

    private byte[] transformKeytool(
            ClassLoader               loader,
            String                    className,
            Class<?>                  classBeingRedefined,
            ProtectionDomain          protectionDomain,
            byte[]                    classfileBuffer) {
        try {
            ClassReader reader = new ClassReader(classfileBuffer);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            reader.accept(new KeytoolClassVisitor(writer), 0);
            classfileBuffer = writer.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return classfileBuffer;
    }

    private static final class KeytoolClassVisitor extends ClassVisitor {

        KeytoolClassVisitor(ClassVisitor visitor) {
            super(Opcodes.ASM9, visitor);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
            return new KeytoolMethodVisitor(visitor);
        }

    }

    private static final class KeytoolMethodVisitor extends MethodVisitor {

        KeytoolMethodVisitor(MethodVisitor visitor) {
            super(Opcodes.ASM9, visitor);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
            if ((opcode == Opcodes.INVOKESPECIAL) &&
                    CONSTRUCTOR_METHOD_NAME.equals(name) &&
                    DNSNAME_CLASS_NAME.equals(owner) &&
                    (DNSNAME_STRING_CONSTRUCTOR_DESCRIPTOR.equals(desc) ||
                     DNSNAME_STRING_BOOLEAN_CONSTRUCTOR_DESCRIPTOR.equals(desc))) {
                /*
                 * Replace:
                 *      INVOKESPECIAL sun/security/x509/DNSName.<init> (Ljava/lang/String;)V
                 *   (or DNSName.<init> (Ljava/lang/String;Z)V, whose boolean is dropped first with POP)
                 * with:
                 *      NEW sun/security/util/DerValue
                 *      DUP_X1
                 *      SWAP
                 *      BIPUSH 22
                 *      SWAP
                 *      INVOKESPECIAL sun/security/util/DerValue.<init> (BLjava/lang/String;)V
                 *      INVOKESPECIAL sun/security/x509/DNSName.<init> (Lsun/security/util/DerValue;)V
                 */
                if (DNSNAME_STRING_BOOLEAN_CONSTRUCTOR_DESCRIPTOR.equals(desc)) {
                    super.visitInsn(Opcodes.POP);
                }
                super.visitTypeInsn(Opcodes.NEW, DERVALUE_CLASS_NAME);
                super.visitInsn(Opcodes.DUP_X1);
                super.visitInsn(Opcodes.SWAP);
                super.visitIntInsn(Opcodes.BIPUSH , 22);
                super.visitInsn(Opcodes.SWAP);
                super.visitMethodInsn(Opcodes.INVOKESPECIAL, DERVALUE_CLASS_NAME, CONSTRUCTOR_METHOD_NAME, DERVALUE_TAG_STRING_CONSTRUCTOR_DESCRIPTOR);
                super.visitMethodInsn(Opcodes.INVOKESPECIAL, DNSNAME_CLASS_NAME, CONSTRUCTOR_METHOD_NAME, DNSNAME_DERVALUE_CONSTRUCTOR_DESCRIPTOR);
            }
            else {
                super.visitMethodInsn(opcode, owner, name, desc, isInterface);
            }
        }

    }

}
