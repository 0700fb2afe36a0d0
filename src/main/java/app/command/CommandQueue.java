/*
 * Schedules CommandPackages for a polling loop: one-shot commands in singleCommandList are served
 * first in FIFO order, and repeating commands in cycleCommandList are served round-robin only
 * while cycleReady is set. After each full pass the cycle is closed until markCycleReady is called
 * again, and lastCycleTimeMillis records when that pass ended, so a caller can pace passes with
 * cycleIntervalMs. Registers are packed into cycle packages by device type, and adding or removing
 * one rebuilds the coil and word tallies and raises the static commandSizesDirty flag. Pause moves
 * the cycle list aside and resume puts a copy back, while every nextCommand call first snapshots
 * both lists so restoreCommunicationQueue can roll back.
 */
package app.command;

import android.util.Log;

import app.device.RegisterUtils;

import app.model.RegisterValue;

import java.util.ArrayList;

public class CommandQueue {

    /**
     * Number of packages holding at least one coil, or at least one word or double word; a package
     * holding both kinds counts in each, and setCommandSizes builds these values.
     */
    public int coilPackageCount = 0;
    public int wordPackageCount = 0;
    /**
     * Total coils, and total words plus double words, over all counted packages.
     */
    public int coilCount = 0;
    public int wordCount = 0;
    public boolean paused = false;
    /**
     * Gate for serving cycle packages: nextCommand clears it at the end of each pass and only
     * markCycleReady sets it.
     */
    public boolean cycleReady = false;
    public static int defaultCycleIntervalMs = 1000;
    /**
     * The static default is copied once per instance, so later changes to it do not reach existing
     * queues.
     */
    public int cycleIntervalMs = defaultCycleIntervalMs;

    /**
     * Set at construction, then updated each time nextCommand wraps the cycle cursor back to 0.
     */
    public long lastCycleTimeMillis = System.currentTimeMillis();

    public ArrayList<CommandPackage> singleCommandList;
    public ArrayList<CommandPackage> cycleCommandList;
    /**
     * Null until the first pause; holds the cycle packages while paused and is read again by
     * resume and by removeRegister.
     */
    public ArrayList<CommandPackage> pausedCycleList;

    /**
     * Snapshots taken at the start of every nextCommand, so a restore returns the queue to its
     * state just before the latest command was taken.
     */
    public ArrayList<CommandPackage> singleBackup;
    public ArrayList<CommandPackage> cycleBackup;
    public int cycleIndexBackup;

    /**
     * Static, so one flag is shared by all queues; this class only ever sets it to true.
     */
    public static boolean commandSizesDirty = false;

    /**
     * Position of the next cycle package to serve, kept within 0..size-1 while the list is
     * non-empty.
     */
    public int cycleIndex = 0;

    public CommandQueue() {
        singleCommandList = new ArrayList<>();
        cycleCommandList = new ArrayList<>();
    }

    // argument 32: register values of a package, argument 2: number of registers in it
    public synchronized void addDeviceToPackage(RegisterValue addedRegisterValue, int deviceType) {
        Log.d("a", "addDeviceToExistingPackage");
        // Assumes a package of this type with room exists, as reported by needToCreatePackage
        // returning false; otherwise the index is -1.
        int index = getPackageIndexWithRoom(deviceType);
        Log.d("a", "Adding to package #" + index);
        CommandPackage packageWithRoom = cycleCommandList.get(index);
        // The register list is changed in place, so storing it back under id 32 puts the same
        // object there.
        ArrayList<RegisterValue> registerValues = (ArrayList<RegisterValue>) packageWithRoom.getArgument(32);
        registerValues.add(addedRegisterValue);
        // The count goes up by one; for example 4 of capacity 5 becomes 5, after which
        // getPackageIndexWithRoom skips this package.
        packageWithRoom.addArgument(2, (int) packageWithRoom.getArgument(2) + 1);
        packageWithRoom.addArgument(32, registerValues);
        Log.d("a", "updateCommandSizes");
        // Tallies are rebuilt from scratch because the new register may make a package count as a
        // coil or word package for the first time.
        resetCommandSizes();
        setCommandSizesFromList(cycleCommandList);
        commandSizesDirty = true;
    }

    public synchronized CommandPackage nextCommand() {
        Log.d("a", "nextCommand");
        // The snapshot is taken before anything is removed, so restoreCommunicationQueue can put
        // back the command about to be returned.
        backupCommandLists();
        CommandPackage result = null;
        // Single commands take priority whether or not the cycle gate is open.
        if (!singleCommandList.isEmpty()) {
            Log.d("a", "!singleCommandList.isEmpty()");
            result = singleCommandList.get(0);
            singleCommandList.remove(0);
            if (singleCommandList.isEmpty() && cycleCommandList.isEmpty()) {
                Log.d("a", "singleCommandList.isEmpty() && cycleCommandList.isEmpty()");
            }
        } else if (!cycleCommandList.isEmpty() && cycleReady) {
            Log.d("a", "!cycleCommandList.isEmpty() && cycleCommandReady");
            result = cycleCommandList.get(cycleIndex);
            // The cursor wraps modulo the size: with 3 packages it goes 0, 1, 2, 0, and returning
            // to 0 marks the end of a pass.
            cycleIndex = (cycleIndex + 1) % cycleCommandList.size();
            Log.d("a", "cycleCommandListIndex: " + cycleIndex + ", cycleCommandSize: " + cycleCommandList.size());
            if (cycleIndex == 0) {
                Log.d("a", "cycleCommandListIndex == 0");
                // Closing the gate stops further cycle packages until markCycleReady, and the
                // timestamp marks when the pass ended.
                cycleReady = false;
                lastCycleTimeMillis = System.currentTimeMillis();
            }
        } else {
            Log.d("a", cycleCommandList.isEmpty() ? "result = null, cycleList.isEmpty()" : "result = null, !cycleCommandReady");
        }
        if (result != null) {
            Log.d("a", "result != null");
            Log.d("Examplecorp.CommandPackage", "getCommandAction");
            // Each time a package is handed out its sub-action restarts at group*1000+1, for
            // example 5001 for group 5.
            result.setNextCommandSubAction(result.group * 1000 + 1);
        }
        return result;
    }

    public synchronized void removeRegister(int registerNumber) {
        // The position of a package that became empty, -1 for none.
        int emptyPackageIndex = -1;
        boolean deviceFound = false;
        boolean deviceFoundInBackup = false;
        // Only the first package containing the id is changed, and only its first matching
        // register is removed.
        for (int i = 0; i < cycleCommandList.size(); i++) {
            CommandPackage commandPackage = cycleCommandList.get(i);
            ArrayList<RegisterValue> registerValues = (ArrayList<RegisterValue>) commandPackage.getArgument(32);
            for (int j = 0; j < registerValues.size(); j++) {
                if (registerNumber == registerValues.get(j).id) {
                    registerValues.remove(j);
                    deviceFound = true;
                    Log.d("a", "singleRegister found and removed from list");
                    break;
                }
            }
            if (deviceFound) {
                // An emptied package is removed after the loop; a package that still has registers
                // just has its count lowered by one.
                if (registerValues.isEmpty()) {
                    emptyPackageIndex = i;
                } else {
                    commandPackage.addArgument(2, (int) commandPackage.getArgument(2) - 1);
                    commandPackage.addArgument(32, registerValues);
                }
                break;
            }
        }
        if (emptyPackageIndex != -1) {
            cycleCommandList.remove(emptyPackageIndex);
            // A package removed before the cursor moves the cursor back with the packages after it.
            if (emptyPackageIndex < this.cycleIndex) {
                this.cycleIndex--;
            }
            // A cursor left at the end goes back to 0. For example, 3 packages with the cursor at
            // 2: the last one removed leaves size 2, so the cursor resets.
            if (this.cycleIndex == cycleCommandList.size()) {
                this.cycleIndex = 0;
            }
            emptyPackageIndex = -1;
        }

        // The paused list is searched the same way, so a register removed while paused stays gone
        // after resume.
        if (pausedCycleList != null) {
            for (int i = 0; i < pausedCycleList.size(); i++) {
                CommandPackage commandPackage = pausedCycleList.get(i);
                ArrayList<RegisterValue> registerValues = (ArrayList<RegisterValue>) commandPackage.getArgument(32);
                for (int j = 0; j < registerValues.size(); j++) {
                    if (registerNumber == registerValues.get(j).id) {
                        registerValues.remove(j);
                        deviceFoundInBackup = true;
                        Log.d("a", "singleRegister found and removed from backup list");
                        break;
                    }
                }
                if (deviceFoundInBackup) {
                    if (registerValues.isEmpty()) {
                        emptyPackageIndex = i;
                    } else {
                        commandPackage.addArgument(2, (int) commandPackage.getArgument(2) - 1);
                        commandPackage.addArgument(32, registerValues);
                    }
                    break;
                }
            }
        }

        // emptyPackageIndex was set back to -1 above, so here it only reflects the paused list.
        if (emptyPackageIndex != -1) {
            pausedCycleList.remove(emptyPackageIndex);
            if (cycleIndexBackup == pausedCycleList.size()) {
                cycleIndexBackup = 0;
            }
        }

        if (!deviceFound && !deviceFoundInBackup) {
            Log.d("a", "Could not find singleRegister");
        } else if (deviceFound) {
            commandSizesDirty = true;
            Log.d("a", "updateCommandSizes");
            resetCommandSizes();
            setCommandSizesFromList(cycleCommandList);
        }
    }

    public synchronized void addCycleCommand(CommandPackage cyclePackage) {
        Log.d("a", "addCycleCommand");
        cycleCommandList.add(cyclePackage);
        // Adding a package restarts the round-robin at the first package.
        cycleIndex = 0;
        // Only the new package's counts are added onto the existing tallies.
        setCommandSizes(cyclePackage);
    }

    public synchronized void addSingleCommand(CommandPackage singlePackage) {
        Log.d("a", "addSingleCommand");
        singleCommandList.add(singlePackage);
    }

    public final synchronized void backupCommandLists() {
        Log.d("a", "backupCommunicationLists");
        // ArrayList.clone copies the list but not the packages, so argument changes made through a
        // package are not undone by a restore.
        singleBackup = (ArrayList<CommandPackage>) singleCommandList.clone();
        cycleIndexBackup = cycleIndex;
        cycleBackup = (ArrayList<CommandPackage>) cycleCommandList.clone();
    }

    public synchronized void backupForPause() {
        pausedCycleList = (ArrayList<CommandPackage>) cycleCommandList.clone();
        Log.d("a", "BackupForPauseSize: " + pausedCycleList.size());
    }

    public synchronized void clearCycleCommandList() {
        Log.d("a", "clearCycleCommandList");
        cycleCommandList.clear();
        cycleIndex = 0;
        resetCommandSizes();
    }

    public synchronized void clearSingleCommandList() {
        Log.d("a", "clearSingleCommandList");
        singleCommandList.clear();
    }

    public synchronized int getCycleIntervalMs() {
        return cycleIntervalMs;
    }

    // argument 0: device type, argument 36: capacity of the package
    public final int getPackageIndexWithRoom(int deviceType) {
        Log.d("a", "getPackageIndexWithRoom");
        // Returns the first package of this type whose capacity minus current count is positive;
        // capacity 10 with count 10 gives 0 and is skipped, and -1 means none qualifies. This
        // method is not synchronized, and addDeviceToPackage calls it while holding the queue
        // lock.
        for (int i = 0; i < cycleCommandList.size(); i++) {
            CommandPackage commandPackage = cycleCommandList.get(i);
            if ((int) commandPackage.getArgument(0) == deviceType) {
                if ((int) commandPackage.getArgument(36) - (int) commandPackage.getArgument(2) > 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    public synchronized long getLastCycleTime() {
        return lastCycleTimeMillis;
    }

    public boolean needToCreatePackage(int deviceType) {
        Log.d("a", "needToCreatePackage");
        int index = getPackageIndexWithRoom(deviceType);
        int packageCount = 0;
        // Only types 21 and 22 have a package counter; any other type leaves it at 0, so a new
        // package is always reported as needed.
        switch(deviceType)
        {
            case 21:
                    packageCount = coilPackageCount;
                break;
            case 22:
                    packageCount = wordPackageCount;
                break;
            default:
                break;
        }
        // For example, a single word package that is full makes the index -1, so the result is
        // true.
        return (packageCount == 0 || index == -1);
    }

    public synchronized void pauseAllCycleCommands() {
        Log.d("a", "pauseAllCycleCommandList::cycleCommandActionQueueSize==" + cycleCommandList.size());
        if (paused) {
            Log.w("a", "No Resume before Pause");
        }
        // The copy is taken before the clear, so the packages survive in pausedCycleList.
        backupForPause();
        clearCycleCommandList();
        paused = true;
        resetCommandSizes();
    }

    public final void resetCommandSizes() {
        Log.d("a", "resetCommandSizes");
        coilCount = 0;
        wordCount = 0;
        coilPackageCount = 0;
        wordPackageCount = 0;
    }

    public synchronized void restoreCommunicationQueue() {
        Log.d("a", "restoreCommunicationQueue");
        if (singleBackup != null) {
            singleCommandList = (ArrayList<CommandPackage>) singleBackup.clone();
        }
        if(cycleBackup != null) {
            // The cursor is restored with the list, so the next call serves the same cycle package
            // again.
            cycleIndex = cycleIndexBackup;
            cycleCommandList = (ArrayList<CommandPackage>) cycleBackup.clone();
            resetCommandSizes();
            setCommandSizesFromList(cycleCommandList);
        }
    }


    public synchronized void resumeAllCycleCommands() {
        if (!paused) {
            Log.w("a", "No Pause before Resume");
            return;
        }
        Log.d("a", "resumeAllCycleCommandAction");
        // The tallies were zeroed by the pause, so the paused packages are counted onto that zero.
        cycleCommandList = (ArrayList<CommandPackage>) pausedCycleList.clone();
        setCommandSizesFromList(cycleCommandList);
        paused = false;
    }

    public final void setCommandSizes(CommandPackage commandPackage) {
        Log.d("a", "setCommandSizes, commandPackage");
        if (commandPackage != null) {
            ArrayList<RegisterValue> loadRegisterValues = (ArrayList<RegisterValue>) commandPackage.getArgument(32);
            ArrayList<RegisterValue> coilRegisterValues = RegisterUtils.filterCoils(loadRegisterValues);
            ArrayList<RegisterValue> wordRegisterValues = RegisterUtils.filterWords(loadRegisterValues);
            ArrayList<RegisterValue> dwordRegisterValues = RegisterUtils.filterDoubleWords(loadRegisterValues);
            // A package adds at most one to each package counter, however many registers of that
            // kind it holds.
            if (!coilRegisterValues.isEmpty()) {
                coilCount += (short) coilRegisterValues.size();
                coilPackageCount++;
            }
            if (!wordRegisterValues.isEmpty() || !dwordRegisterValues.isEmpty()) {
                // Words and double words are summed together, so 3 words and 2 double words add 5
                // to wordCount.
                wordCount += (short) wordRegisterValues.size() + (short) dwordRegisterValues.size();
                wordPackageCount++;
            }
        }
        Log.i("a", "number of coils: " + coilCount + ", number of coil packages: " + coilPackageCount + ", number of words: " + wordCount + ", number of word packages: " + wordPackageCount);
    }

    public final void setCommandSizesFromList(ArrayList<CommandPackage> commandList) {
        Log.d("a", "setCommandSizes, commandList");
        // A null list leaves the tallies untouched, and callers that rebuild reset them first.
        if (commandList != null) {
            for (int i = 0; i < commandList.size(); i++) {
                setCommandSizes(commandList.get(i));
            }
        }
    }

    public synchronized void markCycleReady() {
        // Reopens the cycle gate; the next nextCommand call can then serve cycle packages again.
        cycleReady = true;
    }
}
