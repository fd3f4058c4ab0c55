package JalraTor;

/// <summary>
/// Interface for providing notifications about Transform processing.
/// </summary>

public interface WorkerPoolListener {
    /// <summary>
    /// Occurs when processing started.
    /// </summary>
    /// <param name="value">Accessor of value being modified.</param>

    void started (ValueAccessor value);

    /// <summary>
    /// Occurs when processing finished.
    /// </summary>
    /// <param name="value">Accessor of modified value.</param>

    void finished (ValueAccessor value);

    /// <summary>
    /// Occurs when processing failed.
    /// </summary>
    /// <param name="value">Accessor of value being modified.</param>

    void failed (ValueAccessor value);

    /// <summary>
    /// Occurs when processing next transform started.
    /// </summary>
    /// <param name="value">Accessor of value being modified.</param>
    /// <param name="transform">Transform which starts processing.</param>

    void stepStarted (ValueAccessor value, Transform transform);

    /// <summary>
    /// Occurs when processing next transform finished.
    /// </summary>
    /// <param name="value">Accessor of value being modified.</param>
    /// <param name="transform">Transform which finishes processing.</param>

    void stepFinished (ValueAccessor value, Transform transform);

    /// <summary>
    /// Occurs when processing next transform failed.
    /// </summary>
    /// <param name="value">Accessor of value being modified.</param>
    /// <param name="transform">Transform which fails processing.</param>
    /// <param name="ex">Exception which occured.</param>

    void stepFailed (ValueAccessor value, Transform transform, Exception ex);
}
