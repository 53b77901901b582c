package com.soldelix.tonot.common;

import com.soldelix.memory.teacher.type.InviteCodeService;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;

import java.io.IOException;

import app.data.local.AccountInfo;
import memory.backend.MemoryBackend;

/**
 * One loopback backend for the tests of this package tree. The app reads its address once
 * (ApiUrls, RetrofitClient), so it is started once and memory.api.baseUrl is set before that.
 */
public final class TestBackend {
    private static MemoryBackend backend;

    private TestBackend() {
    }

    public static synchronized MemoryBackend get() {
        if (backend == null) {
            // surefire points memory.api.baseUrl at this port before any test runs (pom.xml)
            backend = new MemoryBackend(Integer.getInteger("memory.backend.port", 0));
            try {
                backend.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (System.getProperty("memory.api.baseUrl") == null) {
                System.setProperty("memory.api.baseUrl", backend.baseUrl());
            }
        }
        return backend;
    }

    /** Signs a teacher of the school in through an invite code, as InviteActivity does. */
    public static void signInTeacher(String schoolId, String nickname) {
        InviteCodeService.InviteCodeRequest invite = new InviteCodeService.InviteCodeRequest();
        invite.nickname = nickname;
        invite.inviteCode = get().issueTeacherInvite(schoolId, "1");
        LoginResponse login = RetrofitClient.instance().createApiService(InviteCodeService.class)
                .verifyInviteCode(invite).blockingFirst().loginResponse;
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
        awaitFirstSync();
    }

    /**
     * Signs a test's own account in: the backend knows its uid under a fresh token (a made-up token
     * is refused, and a refused login logs the app out), and the first relation sync has run.
     */
    public static void signIn(AccountInfo account) {
        account.setToken(get().addTeacher(account.getUid()));
        DataCenter.getInstance().setAccount(account);
        awaitFirstSync();
    }

    /** The sign-in's own relation sync clears and rewrites the device's relations, so a later refresh must not race it. */
    private static void awaitFirstSync() {
        for (int i = 0; i < 500 && !DataCenter.getInstance().isRelationsLoaded(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
