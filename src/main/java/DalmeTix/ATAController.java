package DalmeTix;

import java.util.ArrayList;

public abstract class ATAController {

	/**
     * The maximum channel count per controller.
     */
    static final int MAX_CHANNEL_COUNT_PER_CONTROLLER = 4;

    /**
     * Initializes a new instance of the ATAController class.
     *
     * @param description The description of the controller.
     * @param friendlyName The friendly name of the controller.
     * @param index The index of the controller.
     */
    public ATAController(int index, String description, String friendlyName) {
        __Description = description;
        __FriendlyName = friendlyName;
        // Channels is set at its declaration and sub controllers here, so neither getter returns
        // null.
        __SubControllers = new ArrayList<>();
        // ATAChannel.UniqueIndex multiplies this index by 4, matching
        // MAX_CHANNEL_COUNT_PER_CONTROLLER.
        __Index = index;
    }
    private final int __Index;

    /**
     * Gets the index of the controller.
     *
     * @return The controller's index.
     */
    int Index() {
        return __Index;
    }

    /**
     * The channels collection.
     */
    private ArrayList<ATAChannel> __Channels = new ArrayList<>();
    /**
     * The sub controllers collection.
     */
    private ArrayList<ATAController> __SubControllers;
    /**
     * The node's friendly name.
     */
    private String __FriendlyName;

    /**
     * Gets the friendly name of the controller.
     *
     * @return The friendly name.
     */
    public String FriendlyName() {
        return __FriendlyName;
    }
    /**
     * The node's description.
     */
    private String __Description;

    /**
     * Gets the description of the controller.
     *
     * @return The description.
     */
    public String Description() {
        return __Description;
    }

    /**
     * Gets the collection containing all channels.
     *
     * @return The channels collection.
     */
    public final ArrayList<ATAChannel> Channels() {
        // Returns the live list. Changes made by callers change this controller's channels and the
        // indices ChannelIndex reports.
        return __Channels;
    }

    /**
     * Gets the collection containing all sub controllers.
     *
     * @return The sub controller collection.
     */
    public ArrayList<ATAController> SubControllers() {
        return __SubControllers;
    }

    /**
     * Closes this controller.
     */
    public void Close() {
    }

    /**
     * Called when connection with ATAController has been established.
     */
    public void OnConnectionEstablished() {
    }

    /**
     * Gets the index of the specified channel.
     *
     * @param channel The channel whose index is to be found.
     * @return The index of specified channel.
     */
    public int ChannelIndex(ATAChannel channel) {
        // Null is rejected before the search, so -1 always means a real channel that is not
        // registered here.
        if (channel == null) {
            throw new IllegalArgumentException("channel");
        }
        for (int i = 0; i < __Channels.size(); i++) {
            // Compares by identity, not equals. If a channel is listed twice, the first position
            // is returned.
            if (channel == __Channels.get(i)) {
                return i;
            }
        }
        return -1;
    }
}
