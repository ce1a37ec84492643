/*
 * A callable action that takes any number of parameters and returns one object.
 */
package Common;

public interface IMethodInvoker {

    Object Run(Object... params);
}
