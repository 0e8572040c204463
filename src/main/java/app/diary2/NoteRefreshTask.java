package app.diary2;

import com.dorsaza.app.digistatmobile.modules.diary.DRModule;

import app.archive.Logger2;

// Refreshes the diary snapshot after a patient note operation; kind selects the operation that is logged.
public final class NoteRefreshTask implements Runnable {
    public final int kind;
    public final DRModule module;
    public final String patientId;

    public NoteRefreshTask(DRModule module, String patientId, int kind) {
        this.kind = kind;
        this.module = module;
        this.patientId = patientId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every kind refreshes the same patient's snapshot; only the logged label differs. Kinds
        // 0, 1 and 2 log relevance change, delete and add, and any other value logs edit.
        switch (this.kind) {
            case 0:
                Logger2.verbose(module.TAG, "onSetPatientNoteRelevant:: refreshSnapshot");
                module.createPatientDiarySnapshot(patientId);
                return;
            case 1:
                Logger2.verbose(module.TAG, "onDeletePatientNote:: refreshSnapshot");
                module.createPatientDiarySnapshot(patientId);
                return;
            case 2:
                Logger2.verbose(module.TAG, "onAddPatientNote:: refreshSnapshot");
                module.createPatientDiarySnapshot(patientId);
                return;
            default:
                Logger2.verbose(module.TAG, "onEditPatientNote:: refreshSnapshot");
                module.createPatientDiarySnapshot(patientId);
                return;
        }
    }
}
