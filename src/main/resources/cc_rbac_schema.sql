CREATE TABLE IF NOT EXISTS role_bindings (
  id VARCHAR(64) PRIMARY KEY,
  principal VARCHAR(255) NOT NULL,
  role_name VARCHAR(255) NOT NULL,
  organization VARCHAR(255) NOT NULL,
  scope_path TEXT NOT NULL,
  scope_clusters TEXT NOT NULL,
  resource_type VARCHAR(255) NOT NULL,
  resource_name TEXT NOT NULL,
  pattern_type VARCHAR(32) NOT NULL,
  created_at TIMESTAMP WITH TIME ZONE NOT NULL DEFAULT clock_timestamp(),
  deleted_at TIMESTAMP WITH TIME ZONE,
  deleted_reason TEXT
);
CREATE UNIQUE INDEX IF NOT EXISTS role_bindings_live ON role_bindings
  (principal, role_name, scope_path, scope_clusters, resource_type, resource_name, pattern_type) WHERE deleted_at IS NULL;
CREATE INDEX IF NOT EXISTS role_bindings_organization ON role_bindings (organization);
CREATE INDEX IF NOT EXISTS role_bindings_principal ON role_bindings (principal);
-- the service accounts of Confluent Cloud hold their admin roles from the start
INSERT INTO role_bindings (id, principal, role_name, organization, scope_path, scope_clusters, resource_type, resource_name, pattern_type)
VALUES ('rb-flowserviceadmin', 'User:flowserviceadmin', 'CCloudRoleBindingAdmin', '', '', '', '', '', ''),
       ('rb-ksqlscheduleradmin', 'User:ksqlscheduleradmin', 'CCloudKsqlRoleBindingAdmin', '', '', '', '', '', ''),
       ('rb-cdxshareserviceadmin', 'User:cdxshareserviceadmin', 'CCloudInternalRoleBindingAdmin', '', '', '', '', '', ''),
       ('rb-rbacgrandfatheringadmin', 'User:rbacgrandfatheringadmin', 'CCloudGrandfatheringRoleBindingAdmin', '', '', '', '', '', '')
ON CONFLICT DO NOTHING;
