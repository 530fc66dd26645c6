/*
 * Stand-in for the account SDK's model base class (not rebuilt): nothing of it is called.
 */
package kr.co.callalin.mdev.reflect;

public class NXClassInfo {
}
