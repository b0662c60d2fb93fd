-- Roles of the sign-in stand-in's users (stubs/signin-users.properties) in the program's own
-- database: the program takes a user's authorities from control.user_role only.
-- Run after the program has started once (it creates the schema):
--   psql -h 127.0.0.1 -U postgres -d pcon -f stubs/signin-roles.sql
INSERT INTO control.app_user (keycloak_id, login, time_zone_name, enabled, found_in_keycloak)
VALUES ('8f3c2a10-0000-4000-8000-000000000001', 'admin', 'Europe/Berlin', true, true),
       ('8f3c2a10-0000-4000-8000-000000000002', 'viewer', 'Europe/Berlin', true, true),
       ('8f3c2a10-0000-4000-8000-000000000003', 'noemail', 'Europe/Berlin', true, true)
ON CONFLICT (keycloak_id) DO NOTHING;

INSERT INTO control.user_role (user_id, role)
SELECT u.id, unnest(r.roles)
FROM control.app_user u
JOIN (VALUES
    ('8f3c2a10-0000-4000-8000-000000000001'::uuid, ARRAY['ROLE_PCON_VIEW', 'ROLE_PCON_VIEW_LPN',
        'ROLE_PCON_SERVICE', 'ROLE_PCON_SUPPORT', 'ROLE_PCON_ECONOMIST', 'ROLE_PCON_CONFIRM_STATUS',
        'ROLE_PCON_SOFTWARE_MANAGE', 'ROLE_PCON_BONUS_MANAGE', 'ROLE_PCON_PDM_DELETE',
        'ROLE_PCON_MSG_FORWARD_ADMIN', 'ROLE_ADMIN_USERS', 'ROLE_ADMIN_SOFTWARE', 'ROLE_ADMIN_SERVER',
        'ROLE_ENFORCEMENT_VIEW', 'ROLE_GENERAL_VIEW_API_DOC', 'ROLE_GENERAL_SERVER_MONITOR']),
    ('8f3c2a10-0000-4000-8000-000000000002'::uuid, ARRAY['ROLE_PCON_VIEW']),
    ('8f3c2a10-0000-4000-8000-000000000003'::uuid, ARRAY['ROLE_PCON_VIEW'])) AS r(keycloak_id, roles)
  ON r.keycloak_id = u.keycloak_id
ON CONFLICT DO NOTHING;
