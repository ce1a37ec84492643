package DalmeTix.Commands;

/**
 * A command that runs once per run() and leaves its outcome in Result().
 */
public abstract class CommandBase implements Runnable
{

protected Object __Result;

public Object Result()
{
    return __Result;
}

}
